/*
 * Declares an empty public class with no fields or methods.
 */
package com.selvara.orm;

public class DatabaseFieldConfig
{
}
