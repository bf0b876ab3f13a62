/*
 * Empty class with no members or behavior of its own.
 */
package com.galsatix.mahjong3;

public class MultiDexAppLib 
{
}
