/*
 * Picks the brand from the build's application id; any other id gives ETI.
 */
package uk.co.galnorio.thermaq;

public enum Brand
{
    ETI,
    THERMOWORKS;

    static Brand getCurrent()
    {
        return (BuildConfig.APPLICATION_ID.equals("com.thermoworks.thermaqapp")) ? THERMOWORKS : ETI;
    }
}
