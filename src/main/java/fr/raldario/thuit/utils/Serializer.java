package fr.raldario.thuit.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Java serialization to and from byte arrays. Every object in the graph must implement
 * Serializable, or writeObject throws NotSerializableException.
 */
public class Serializer {

    /**
     * Serialize an object to a byte array
     * @param pObject the object to serialize
     * @return a byte array
     * @throws IOException
     */
    public static byte[] serialize(Object pObject) throws IOException {
        byte[] lReturn;
        ObjectOutputStream lOutputStream = null;
        ByteArrayOutputStream lByteOutputStream = new ByteArrayOutputStream();
        try {
            lOutputStream = new ObjectOutputStream(lByteOutputStream);
            lOutputStream.writeObject(pObject);
        } finally {
            if (lOutputStream != null) {
                try {
                    lOutputStream.close();
                } catch (IOException e) {
                }
            }
        }
        // Read only after close, which flushes the stream's buffered data into the array.
        lReturn = lByteOutputStream.toByteArray();
        return lReturn;
    }

    /**
     * Deserialize an object from a byte array
     * @param pObjectBytes the byte array to deserialize
     * @return the deserialized object
     * @throws IOException
     * @throws java.lang.ClassNotFoundException
     */
    public static Object deserialize(byte[] pObjectBytes)
            throws IOException, ClassNotFoundException {
        Object lReturn;
        ByteArrayInputStream lByteInputStream = new ByteArrayInputStream(pObjectBytes);
        ObjectInputStream lInputStream = null;
        try {
            lInputStream = new ObjectInputStream(lByteInputStream);
            // Returns whatever class the stream names, and the caller casts it.
            // ClassNotFoundException is thrown if that class is absent at runtime.
            lReturn = lInputStream.readObject();
        } finally {
            if (lInputStream !=null) {
                try {
                    lInputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return lReturn;
    }
}
