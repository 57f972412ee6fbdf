/*
 * Declares ModelMain, an empty public class with no fields or methods.
 */
package com.Mellador.Pi;

public class ModelMain {
}
