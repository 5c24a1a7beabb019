/*
 * Declares a public type with no fields or methods.
 */
package com.jalsazo.android.controls;

public class RowPattern {

}
