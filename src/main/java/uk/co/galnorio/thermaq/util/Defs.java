/*
 * Declares an empty package-private class with no members.
 */
package uk.co.galnorio.thermaq.util;

class Defs {}
