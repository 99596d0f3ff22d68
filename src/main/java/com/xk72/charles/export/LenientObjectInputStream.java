/*
 * Deserializes objects while tolerating serial version UID mismatches between the stream and the
 * local classes. Each class descriptor read from the stream is compared with the descriptor of the
 * local class of the same name. When the UIDs differ, the stream descriptor's UID is overwritten
 * by reflection with the local one, so the usual compatibility check during reading passes. A
 * class that cannot be loaded locally, or a failed overwrite, is only logged, and the stream's
 * descriptor is returned as read.
 */
package com.xk72.charles.export;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.util.logging.Logger;

public final class LenientObjectInputStream extends ObjectInputStream
{
  /**
   * Logs under the session importer's logger name, not this class's own name.
   */
  private static final Logger LOG = Logger.getLogger("com.xk72.charles.export.SerializedSessionImporter");

  public LenientObjectInputStream(InputStream in)
    throws IOException
  {
    super(in);
  }

  @Override
  protected final ObjectStreamClass readClassDescriptor()
    throws IOException, ClassNotFoundException
  {
    Class localClass;

    final ObjectStreamClass resultClassDescriptor;

    // This stream descriptor is the object returned in every case, with its UID possibly replaced
    // below.
    resultClassDescriptor = super.readClassDescriptor();

    try
    {
      // Class.forName(String) loads through the class loader that defined this class.
      localClass = Class.forName(resultClassDescriptor.getName());
    } catch (ClassNotFoundException e)
    {
      LOG.severe("No local class for " + resultClassDescriptor.getName() + ": " + e);
      // The descriptor goes back untouched, so resolving the class later follows the normal path.
      return resultClassDescriptor;
    }

    final ObjectStreamClass resultClassDescriptor2;

    // lookup returns null for a class that is not Serializable, and then no UID comparison is
    // made.
    resultClassDescriptor2 = ObjectStreamClass.lookup(localClass);
    if (resultClassDescriptor2 != null)
    {
      final long localSUID = resultClassDescriptor2.getSerialVersionUID();
      final long streamSUID = resultClassDescriptor.getSerialVersionUID();

      // For example, stream UID 1 and local UID 2 lead to the stream descriptor being given UID 2.
      // Equal UIDs are left alone.
      if (streamSUID != localSUID)
      {
        try
        {
          // overwrite the stream descriptor's serial version UID with the local one
          Field field;
          (field = resultClassDescriptor.getClass().getDeclaredField("suid")).setAccessible(true);
          // Any of the caught reflection failures below leaves the stream's UID in place, and
          // reading continues as it would without this class.
          field.set(resultClassDescriptor, localSUID);
        } catch (NoSuchFieldException e)
        {
          LOG.severe("Failed to doctor resultClassDescriptor: " + e);
        } catch (SecurityException e)
        {
          LOG.severe("Failed to doctor resultClassDescriptor: " + e);
        } catch (IllegalArgumentException e)
        {
          LOG.severe("Failed to doctor resultClassDescriptor: " + e);
        } catch (IllegalAccessException e)
        {
          LOG.severe("Failed to doctor resultClassDescriptor: " + e);
        }
      }
    }

    return resultClassDescriptor;
  }
}
