/*
 * Declares an empty class with no fields or methods.
 */
package com.draviria.pic;

public class PalendarPicHandler
{
}
