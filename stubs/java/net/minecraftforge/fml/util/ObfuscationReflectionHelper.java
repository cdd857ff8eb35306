// Stand-in for Forge 47's ObfuscationReflectionHelper: finds a field by its (SRG) name, accessible.
package net.minecraftforge.fml.util;

import java.lang.reflect.Field;

public final class ObfuscationReflectionHelper {
    public static class UnableToFindFieldException extends RuntimeException {
        public UnableToFindFieldException(Exception e) { super(e); }
    }

    public static <T> Field findField(Class<? super T> clazz, String fieldName) {
        try {
            // Unlike Forge, the name is used as given, not remapped from SRG.
            Field f = clazz.getDeclaredField(fieldName);
            f.setAccessible(true);
            return f;
        } catch (Exception e) {
            throw new UnableToFindFieldException(e);
        }
    }

    private ObfuscationReflectionHelper() {}
}
