/*
 * Checked exception that carries an optional detail message.
 */
package zenvatia.portalserver.iplanet.exception;

public class PropertyException
    extends Exception
{
    public PropertyException()
    {
    }

    public PropertyException(String msg)
    {
        super(msg);
    }
}
