package app.purchase;

import java.util.Arrays;
import java.util.List;

/**
 * Written in Java so that the array is handed to Arrays.asList as it is: the list is a view that
 * writes through to the array. A Kotlin spread would copy it first.
 */
public final class ArrayLists {
   private ArrayLists() {
   }

   public static <T> List<T> asList(T[] array) {
      return Arrays.asList(array);
   }
}
