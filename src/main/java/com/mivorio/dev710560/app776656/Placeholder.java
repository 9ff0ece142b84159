/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivorio.dev710560.app776656;

public final class Placeholder {
}
