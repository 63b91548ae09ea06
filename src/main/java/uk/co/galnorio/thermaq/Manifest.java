/*
 * Holds a permission name as a string constant for the app.
 */
package uk.co.galnorio.thermaq;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE="com.thermoworks.thermaqapp.permission.C2D_MESSAGE";
	}
}
