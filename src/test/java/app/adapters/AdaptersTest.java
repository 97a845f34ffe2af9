/*
 * Checks the Scarlet message adapters. StringAdapter and ByteArrayAdapter each round-trip their
 * own Message kind and throw IllegalArgumentException on the other kind. TypedAdapterFactory
 * chooses its adapter from the raw class of the requested type and throws for any other raw class.
 */
package app.adapters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tinder.scarlet.Message;

import org.junit.Test;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public class AdaptersTest {
    /**
     * An empty annotation array, since the factory is given no annotations in these cases.
     */
    private static final Annotation[] NONE = new Annotation[0];
    private final TypedAdapterFactory factory = new TypedAdapterFactory();

    @Test
    public void stringAdapterTurnsTextBothWaysAndRefusesBytes() {
        StringAdapter adapter = new StringAdapter();
        assertEquals("hello", adapter.fromMessage(adapter.toMessage("hello")));
        assertThrows(IllegalArgumentException.class, () -> adapter.fromMessage(new Message.Bytes(new byte[]{1})));
    }

    @Test
    public void byteArrayAdapterTurnsBytesBothWaysAndRefusesText() {
        ByteArrayAdapter adapter = new ByteArrayAdapter();
        assertArrayEquals(new byte[]{1, 2}, adapter.fromMessage(adapter.toMessage(new byte[]{1, 2})));
        assertThrows(IllegalArgumentException.class, () -> adapter.fromMessage(new Message.Text("hello")));
    }

    @Test
    public void factoryPicksByRawTypeAndRefusesOthers() throws Exception {
        // A plain Class is matched as it is: String gets StringAdapter and byte[] gets
        // ByteArrayAdapter.
        assertTrue(factory.create(String.class, NONE) instanceof StringAdapter);
        assertTrue(factory.create(byte[].class, NONE) instanceof ByteArrayAdapter);
        // A hand-built ParameterizedType whose raw type is String, showing that the factory looks
        // through a parameterized type to its raw class before choosing.
        ParameterizedType wrappedString = new ParameterizedType() {
            public Type[] getActualTypeArguments() {
                return new Type[0];
            }

            public Type getRawType() {
                return String.class;
            }

            public Type getOwnerType() {
                return null;
            }
        };
        assertTrue(factory.create(wrappedString, NONE) instanceof StringAdapter);
        // Reads the real generic type List<String> from the field below; its raw class List
        // matches neither adapter, so create must throw.
        Type listOfStrings = AdaptersTest.class.getDeclaredField("strings").getGenericType();
        assertThrows(IllegalArgumentException.class, () -> factory.create(listOfStrings, NONE));
    }

    /**
     * Exists only so its generic type can be read by reflection, hence the suppressed unused
     * warning.
     */
    @SuppressWarnings("unused")
    private List<String> strings;
}
