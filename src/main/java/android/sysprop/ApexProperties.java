/*
 * Reads the system property "ro.apex.updatable" as an optional boolean, and holds private helpers
 * that parse property text into booleans, numbers, strings, enums and comma-separated lists, and
 * join lists back into comma-separated text. Each of these entry methods only calls an invoke…
 * method. That method links a java.lang.invoke CallSite through a Robolectric InvokeDynamicSupport
 * bootstrap method and calls the site's target, and the $$robo$$-prefixed method holding the real
 * body is passed to the bootstrap as a handle. Linked sites and handles, or the LinkageError from
 * a failed link, are stored in the static Linkage.cells array, one slot per index. Later calls
 * reuse the stored slot instead of linking again. Each instance gets __robo_data__ from an
 * initializing call site before its constructor body runs.
 */
package android.sysprop;

import android.os.SystemProperties;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Meets ShadowedObject by exposing __robo_data__ through $$robo$getData; the only constructor is
 * private.
 */
@DoNotMock("This class is final. Consider using the real thing, or adding/enhancing a Robolectric shadow for it.")
public class ApexProperties implements ShadowedObject{

  /**
   * The parsing itself happens in $$robo$$android_sysprop_ApexProperties$tryParseBoolean, reached
   * through the call site stored in cell 3.
   */
  private static Boolean tryParseBoolean(String s) {
      return invokeTryParseBoolean(s);
  }


  private static Integer tryParseInteger(String s) {
      return invokeTryParseInteger(s);
  }


  private static Long tryParseLong(String s) {
      return invokeTryParseLong(s);
  }


  private static Double tryParseDouble(String s) {
      return invokeTryParseDouble(s);
  }


  private static String tryParseString(String s) {
      return invokeTryParseString(s);
  }


  /**
   * invokeTryParseEnum returns the erased Enum type, so this cast restores T; it is unchecked and
   * nothing here verifies the constant belongs to enumType.
   */
  private static <T extends Enum<T>> T tryParseEnum(Class<T> enumType, String s) {
      return (T) invokeTryParseEnum(enumType, s);
  }


  /**
   * elementParser is passed through unchanged and is applied once per comma-separated piece by the
   * body.
   */
  private static <T> List<T> tryParseList(Function<String,T> elementParser, String s) {
      return invokeTryParseList(elementParser, s);
  }


  private static <T extends Enum<T>> List<T> tryParseEnumList(Class<T> enumType, String s) {
      return invokeTryParseEnumList(enumType, s);
  }


  /**
   * Reaches the joining body through the call site in cell 20.
   */
  private static <T> String formatList(List<T> xs) {
      return invokeFormatList(xs);
  }


  private static <T extends Enum<T>> String formatEnumList(List<T> xs, Function<T,String> elementFormatter) {
      return invokeFormatEnumList(xs, elementFormatter);
  }

/**
 * Gives an empty Optional whenever the property text is not one of the accepted boolean spellings.
 */
public static Optional<Boolean> updatable() {
    return invokeUpdatable();
  }


  /**
   * Filled once by the initializing call site in $$robo$init; transient keeps it out of Java
   * serialization.
   */
  public transient  Object __robo_data__;
  /**
   * Empty body; it runs only through the call site built in invokeConstructor, using the handle
   * from constructorHandle.
   */
  private void $$robo$$android_sysprop_ApexProperties$__constructor__() {
  
  }

  /**
   * Lowercasing with Locale.US keeps the match independent of the default locale. Examples: "TRUE"
   * becomes "true" and gives true, "0" gives false, and "yes" falls to default and gives null.
   */
  private static final Boolean $$robo$$android_sysprop_ApexProperties$tryParseBoolean(String s) {
    switch (s.toLowerCase(Locale.US)) {
        case "1": case "true":
            return true;
        case "0": case "false":
            return false;
        default:
            return null;
    }
  }

  /**
   * "42" gives 42, while "4.2", "" or a value past the int range throws NumberFormatException and
   * gives null.
   */
  private static final Integer $$robo$$android_sysprop_ApexProperties$tryParseInteger(String s) {
    try {
        return Integer.valueOf(s);
    } catch (NumberFormatException e) {
        return null;
    }
  }

  /**
   * Same as the Integer case with the long range, so "9999999999" parses here but gives null as an
   * Integer.
   */
  private static final Long $$robo$$android_sysprop_ApexProperties$tryParseLong(String s) {
    try {
        return Long.valueOf(s);
    } catch (NumberFormatException e) {
        return null;
    }
  }

  /**
   * Double.valueOf also accepts forms such as "1e3" (1000.0) and "NaN"; anything it rejects gives
   * null.
   */
  private static final Double $$robo$$android_sysprop_ApexProperties$tryParseDouble(String s) {
    try {
        return Double.valueOf(s);
    } catch (NumberFormatException e) {
        return null;
    }
  }

  /**
   * Empty text counts as unset: "" gives null, and any other string comes back unchanged.
   */
  private static final String $$robo$$android_sysprop_ApexProperties$tryParseString(String s) {
    return "".equals(s) ? null : s;
  }

  /**
   * "red" is uppercased to "RED" and matched against the constant names; no match throws
   * IllegalArgumentException, which becomes null.
   */
  private static final <T extends Enum<T>> T $$robo$$android_sysprop_ApexProperties$tryParseEnum(Class<T> enumType, String s) {
    try {
        return Enum.valueOf(enumType, s.toUpperCase(Locale.US));
    } catch (IllegalArgumentException e) {
        return null;
    }
  }

  private static final <T> List<T> $$robo$$android_sysprop_ApexProperties$tryParseList(Function<String,T> elementParser, String s) {
    // An empty string yields an empty mutable list instead of a one-element list holding the parse
    // of "".
    if ("".equals(s)) {
        return new ArrayList<>();
    }
    List<T> ret = new ArrayList<>();
    // String.split drops trailing empty pieces, so "a,,b," yields "a", "" and "b": an empty middle
    // piece reaches elementParser, while a trailing comma adds nothing.
    for (String element : s.split(",")) {
        ret.add(elementParser.apply(element));
    }
    return ret;
  }

  /**
   * Same splitting rules as tryParseList, but each piece goes through tryParseEnum, itself routed
   * through cell 14. For an enum with only A, "a,x" gives [A, null].
   */
  private static final <T extends Enum<T>> List<T> $$robo$$android_sysprop_ApexProperties$tryParseEnumList(Class<T> enumType, String s) {
    if ("".equals(s)) {
        return new ArrayList<>();
    }
    List<T> ret = new ArrayList<>();
    for (String element : s.split(",")) {
        ret.add(tryParseEnum(enumType, element));
    }
    return ret;
  }

  /**
   * Null elements become empty text, so [1, null, 3] gives "1,,3", and an empty list gives "".
   * This mirrors tryParseList with a parser that maps "" to null.
   */
  private static final <T> String $$robo$$android_sysprop_ApexProperties$formatList(List<T> xs) {
    StringJoiner joiner = new StringJoiner(",");
    for (T x : xs) {
        joiner.add(x == null ? "" : x.toString());
    }
    return joiner.toString();
  }

  /**
   * Same joining as formatList, except non-null elements go through elementFormatter instead of
   * toString.
   */
  private static final <T extends Enum<T>> String $$robo$$android_sysprop_ApexProperties$formatEnumList(List<T> xs, Function<T,String> elementFormatter) {
    StringJoiner joiner = new StringJoiner(",");
    for (T x : xs) {
        joiner.add(x == null ? "" : elementFormatter.apply(x));
    }
    return joiner.toString();
  }

  /**
   * "1" or "true" give Optional.of(true), "0" or "false" give Optional.of(false), and any other
   * text gives Optional.empty().
   */
  private static final Optional<Boolean> $$robo$$android_sysprop_ApexProperties$updatable() {
    String value = SystemProperties.get("ro.apex.updatable");
    return Optional.ofNullable(tryParseBoolean(value));
  }

  /**
   * Calls the empty body directly, bypassing the call site in cell 0.
   */
  private void __constructor__() {
    $$robo$$android_sysprop_ApexProperties$__constructor__();
  }

  /**
   * $$robo$init must run first so that __robo_data__ is set before the constructor call site runs
   * the body.
   */
  private ApexProperties() { $$robo$init(); invokeConstructor(this);
  }
  protected void $$robo$init() {
    // The null check makes this idempotent: a second call keeps the first value.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = invokeInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  /**
   * Cell 0, linked lazily. The first call builds the CallSite from the generic bootstrap with the
   * name "__constructor__", the type (ApexProperties)void, the handle to the body and a trailing
   * 0. A LinkageError is stored instead, so every later call throws it again. Any Throwable from
   * the target is rethrown unchanged through Linkage.pass.
   */
  private static void invokeConstructor(final ApexProperties that) {
    Linkage result = Linkage.cells.get(0x0000);
  if (result == null) try { result = Linkage.keep(0x0000, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null); } catch (LinkageError failure) { result = Linkage.keep(0x0000, null, failure); }
    try { ((CallSite) result.get()).getTarget().invokeExact(that); }
    catch (final Throwable t) { throw Linkage.pass(t); }
  }

  /**
   * Cell 1. A reflective failure is turned into a LinkageError by Linkage.failure and stored, so
   * get() rethrows it on every use.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage result = Linkage.cells.get(0x0001);
  if (result == null) try { result = Linkage.keep(0x0001, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (final ReflectiveOperationException failure) { result = Linkage.keep(0x0001, null, Linkage.failure(failure)); } catch (LinkageError failure) { result = Linkage.keep(0x0001, null, failure); }
    return (MethodHandle) result.get();
  }

  /**
   * Parameters are the lookup, the name, the call type, the implementation handle and an int, in
   * the order Linkage.site passes them.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
  }

  /**
   * The receiver is the only parameter, matching the type of the handle built in
   * constructorHandle.
   */
  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class[] {ApexProperties.class});
  }

  /**
   * Cell 2. findSpecial on this private instance method with noArgsType yields a handle of type
   * (ApexProperties)void, because the receiver becomes the first parameter. That matches
   * constructorType, which Linkage.site checks.
   */
  private static MethodHandle constructorHandle() {
    Linkage result = Linkage.cells.get(0x0002);
  if (result == null) try { result = Linkage.keep(0x0002, MethodHandles.lookup().findSpecial(ApexProperties.class, "$$robo$$android_sysprop_ApexProperties$__constructor__", noArgsType(), ApexProperties.class), null); } catch (final ReflectiveOperationException failure) { result = Linkage.keep(0x0002, null, Linkage.failure(failure)); } catch (LinkageError failure) { result = Linkage.keep(0x0002, null, failure); }
    return (MethodHandle) result.get();
  }

  private static MethodType noArgsType() {
    return MethodType.methodType(void.class, new Class[] {});
  }

  /**
   * Cell 3, linked with bootstrapStatic and the static handle from cell 5. Casting to Boolean and
   * passing s as a String is what makes invokeExact's (String)Boolean signature match exactly.
   */
  private static Boolean invokeTryParseBoolean(final String s) {
    Linkage result = Linkage.cells.get(0x0003);
  if (result == null) try { result = Linkage.keep(0x0003, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "tryParseBoolean", tryParseBooleanType(), tryParseBooleanHandle(), 0), null); } catch (LinkageError failure) { result = Linkage.keep(0x0003, null, failure); }
    try { return (Boolean) ((CallSite) result.get()).getTarget().invokeExact(s); }
    catch (final Throwable t) { throw Linkage.pass(t); }
  }

  /**
   * Cell 4 is shared by every static call site, so this lookup happens once for all of them.
   */
  private static MethodHandle bootstrapStaticHandle() {
    Linkage result = Linkage.cells.get(0x0004);
  if (result == null) try { result = Linkage.keep(0x0004, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", bootstrapType()), null); } catch (final ReflectiveOperationException failure) { result = Linkage.keep(0x0004, null, Linkage.failure(failure)); } catch (LinkageError failure) { result = Linkage.keep(0x0004, null, failure); }
    return (MethodHandle) result.get();
  }

  private static MethodType tryParseBooleanType() {
    return MethodType.methodType(Boolean.class, new Class[] {String.class});
  }

  /**
   * Cell 5; findStatic needs the exact erased signature (String)Boolean.
   */
  private static MethodHandle tryParseBooleanHandle() {
    Linkage result = Linkage.cells.get(0x0005);
  if (result == null) try { result = Linkage.keep(0x0005, MethodHandles.lookup().findStatic(ApexProperties.class, "$$robo$$android_sysprop_ApexProperties$tryParseBoolean", tryParseBooleanType()), null); } catch (final ReflectiveOperationException failure) { result = Linkage.keep(0x0005, null, Linkage.failure(failure)); } catch (LinkageError failure) { result = Linkage.keep(0x0005, null, failure); }
    return (MethodHandle) result.get();
  }

  /**
   * Cells 6 and 7, following the same pattern as invokeTryParseBoolean.
   */
  private static Integer invokeTryParseInteger(final String s) {
    Linkage result = Linkage.cells.get(0x0006);
  if (result == null) try { result = Linkage.keep(0x0006, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "tryParseInteger", tryParseIntegerType(), tryParseIntegerHandle(), 0), null); } catch (LinkageError failure) { result = Linkage.keep(0x0006, null, failure); }
    try { return (Integer) ((CallSite) result.get()).getTarget().invokeExact(s); }
    catch (final Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodType tryParseIntegerType() {
    return MethodType.methodType(Integer.class, new Class[] {String.class});
  }

  private static MethodHandle tryParseIntegerHandle() {
    Linkage result = Linkage.cells.get(0x0007);
  if (result == null) try { result = Linkage.keep(0x0007, MethodHandles.lookup().findStatic(ApexProperties.class, "$$robo$$android_sysprop_ApexProperties$tryParseInteger", tryParseIntegerType()), null); } catch (final ReflectiveOperationException failure) { result = Linkage.keep(0x0007, null, Linkage.failure(failure)); } catch (LinkageError failure) { result = Linkage.keep(0x0007, null, failure); }
    return (MethodHandle) result.get();
  }

  /**
   * Cells 8 and 9, following the same pattern with Long.
   */
  private static Long invokeTryParseLong(final String s) {
    Linkage result = Linkage.cells.get(0x0008);
  if (result == null) try { result = Linkage.keep(0x0008, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "tryParseLong", tryParseLongType(), tryParseLongHandle(), 0), null); } catch (LinkageError failure) { result = Linkage.keep(0x0008, null, failure); }
    try { return (Long) ((CallSite) result.get()).getTarget().invokeExact(s); }
    catch (final Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodType tryParseLongType() {
    return MethodType.methodType(Long.class, new Class[] {String.class});
  }

  private static MethodHandle tryParseLongHandle() {
    Linkage result = Linkage.cells.get(0x0009);
  if (result == null) try { result = Linkage.keep(0x0009, MethodHandles.lookup().findStatic(ApexProperties.class, "$$robo$$android_sysprop_ApexProperties$tryParseLong", tryParseLongType()), null); } catch (final ReflectiveOperationException failure) { result = Linkage.keep(0x0009, null, Linkage.failure(failure)); } catch (LinkageError failure) { result = Linkage.keep(0x0009, null, failure); }
    return (MethodHandle) result.get();
  }

  /**
   * Cells 10 and 11, following the same pattern with Double.
   */
  private static Double invokeTryParseDouble(final String s) {
    Linkage result = Linkage.cells.get(0x000A);
  if (result == null) try { result = Linkage.keep(0x000A, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "tryParseDouble", tryParseDoubleType(), tryParseDoubleHandle(), 0), null); } catch (LinkageError failure) { result = Linkage.keep(0x000A, null, failure); }
    try { return (Double) ((CallSite) result.get()).getTarget().invokeExact(s); }
    catch (final Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodType tryParseDoubleType() {
    return MethodType.methodType(Double.class, new Class[] {String.class});
  }

  private static MethodHandle tryParseDoubleHandle() {
    Linkage result = Linkage.cells.get(0x000B);
  if (result == null) try { result = Linkage.keep(0x000B, MethodHandles.lookup().findStatic(ApexProperties.class, "$$robo$$android_sysprop_ApexProperties$tryParseDouble", tryParseDoubleType()), null); } catch (final ReflectiveOperationException failure) { result = Linkage.keep(0x000B, null, Linkage.failure(failure)); } catch (LinkageError failure) { result = Linkage.keep(0x000B, null, failure); }
    return (MethodHandle) result.get();
  }

  /**
   * Cells 12 and 13; this site takes a String and returns a String.
   */
  private static String invokeTryParseString(final String s) {
    Linkage result = Linkage.cells.get(0x000C);
  if (result == null) try { result = Linkage.keep(0x000C, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "tryParseString", tryParseStringType(), tryParseStringHandle(), 0), null); } catch (LinkageError failure) { result = Linkage.keep(0x000C, null, failure); }
    try { return (String) ((CallSite) result.get()).getTarget().invokeExact(s); }
    catch (final Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodType tryParseStringType() {
    return MethodType.methodType(String.class, new Class[] {String.class});
  }

  private static MethodHandle tryParseStringHandle() {
    Linkage result = Linkage.cells.get(0x000D);
  if (result == null) try { result = Linkage.keep(0x000D, MethodHandles.lookup().findStatic(ApexProperties.class, "$$robo$$android_sysprop_ApexProperties$tryParseString", tryParseStringType()), null); } catch (final ReflectiveOperationException failure) { result = Linkage.keep(0x000D, null, Linkage.failure(failure)); } catch (LinkageError failure) { result = Linkage.keep(0x000D, null, failure); }
    return (MethodHandle) result.get();
  }

  /**
   * Cells 14 and 15. Raw Class and Enum are used because Class<T> and T erase to them, which is
   * the signature findStatic finds in tryParseEnumHandle.
   */
  private static Enum invokeTryParseEnum(final Class enumType, final String s) {
    Linkage result = Linkage.cells.get(0x000E);
  if (result == null) try { result = Linkage.keep(0x000E, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "tryParseEnum", tryParseEnumType(), tryParseEnumHandle(), 0), null); } catch (LinkageError failure) { result = Linkage.keep(0x000E, null, failure); }
    try { return (Enum) ((CallSite) result.get()).getTarget().invokeExact(enumType, s); }
    catch (final Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodType tryParseEnumType() {
    return MethodType.methodType(Enum.class, new Class[] {Class.class, String.class});
  }

  private static MethodHandle tryParseEnumHandle() {
    Linkage result = Linkage.cells.get(0x000F);
  if (result == null) try { result = Linkage.keep(0x000F, MethodHandles.lookup().findStatic(ApexProperties.class, "$$robo$$android_sysprop_ApexProperties$tryParseEnum", tryParseEnumType()), null); } catch (final ReflectiveOperationException failure) { result = Linkage.keep(0x000F, null, Linkage.failure(failure)); } catch (LinkageError failure) { result = Linkage.keep(0x000F, null, failure); }
    return (MethodHandle) result.get();
  }

  /**
   * Cells 16 and 17; the erased Function and List types match the body's signature.
   */
  private static List invokeTryParseList(final Function elementParser, final String s) {
    Linkage result = Linkage.cells.get(0x0010);
  if (result == null) try { result = Linkage.keep(0x0010, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "tryParseList", tryParseListType(), tryParseListHandle(), 0), null); } catch (LinkageError failure) { result = Linkage.keep(0x0010, null, failure); }
    try { return (List) ((CallSite) result.get()).getTarget().invokeExact(elementParser, s); }
    catch (final Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodType tryParseListType() {
    return MethodType.methodType(List.class, new Class[] {Function.class, String.class});
  }

  private static MethodHandle tryParseListHandle() {
    Linkage result = Linkage.cells.get(0x0011);
  if (result == null) try { result = Linkage.keep(0x0011, MethodHandles.lookup().findStatic(ApexProperties.class, "$$robo$$android_sysprop_ApexProperties$tryParseList", tryParseListType()), null); } catch (final ReflectiveOperationException failure) { result = Linkage.keep(0x0011, null, Linkage.failure(failure)); } catch (LinkageError failure) { result = Linkage.keep(0x0011, null, failure); }
    return (MethodHandle) result.get();
  }

  /**
   * Cells 18 and 19; this site has the same (Class, String)List shape as tryParseEnumList.
   */
  private static List invokeTryParseEnumList(final Class enumType, final String s) {
    Linkage result = Linkage.cells.get(0x0012);
  if (result == null) try { result = Linkage.keep(0x0012, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "tryParseEnumList", tryParseEnumListType(), tryParseEnumListHandle(), 0), null); } catch (LinkageError failure) { result = Linkage.keep(0x0012, null, failure); }
    try { return (List) ((CallSite) result.get()).getTarget().invokeExact(enumType, s); }
    catch (final Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodType tryParseEnumListType() {
    return MethodType.methodType(List.class, new Class[] {Class.class, String.class});
  }

  private static MethodHandle tryParseEnumListHandle() {
    Linkage result = Linkage.cells.get(0x0013);
  if (result == null) try { result = Linkage.keep(0x0013, MethodHandles.lookup().findStatic(ApexProperties.class, "$$robo$$android_sysprop_ApexProperties$tryParseEnumList", tryParseEnumListType()), null); } catch (final ReflectiveOperationException failure) { result = Linkage.keep(0x0013, null, Linkage.failure(failure)); } catch (LinkageError failure) { result = Linkage.keep(0x0013, null, failure); }
    return (MethodHandle) result.get();
  }

  /**
   * Cells 20 and 21; the raw List lets invokeExact match the (List)String type.
   */
  private static String invokeFormatList(final List xs) {
    Linkage result = Linkage.cells.get(0x0014);
  if (result == null) try { result = Linkage.keep(0x0014, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "formatList", formatListType(), formatListHandle(), 0), null); } catch (LinkageError failure) { result = Linkage.keep(0x0014, null, failure); }
    try { return (String) ((CallSite) result.get()).getTarget().invokeExact(xs); }
    catch (final Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodType formatListType() {
    return MethodType.methodType(String.class, new Class[] {List.class});
  }

  private static MethodHandle formatListHandle() {
    Linkage result = Linkage.cells.get(0x0015);
  if (result == null) try { result = Linkage.keep(0x0015, MethodHandles.lookup().findStatic(ApexProperties.class, "$$robo$$android_sysprop_ApexProperties$formatList", formatListType()), null); } catch (final ReflectiveOperationException failure) { result = Linkage.keep(0x0015, null, Linkage.failure(failure)); } catch (LinkageError failure) { result = Linkage.keep(0x0015, null, failure); }
    return (MethodHandle) result.get();
  }

  /**
   * Cells 22 and 23; the arguments are passed as the list, then the formatter, as
   * formatEnumListType requires.
   */
  private static String invokeFormatEnumList(final List xs, final Function elementFormatter) {
    Linkage result = Linkage.cells.get(0x0016);
  if (result == null) try { result = Linkage.keep(0x0016, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "formatEnumList", formatEnumListType(), formatEnumListHandle(), 0), null); } catch (LinkageError failure) { result = Linkage.keep(0x0016, null, failure); }
    try { return (String) ((CallSite) result.get()).getTarget().invokeExact(xs, elementFormatter); }
    catch (final Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodType formatEnumListType() {
    return MethodType.methodType(String.class, new Class[] {List.class, Function.class});
  }

  private static MethodHandle formatEnumListHandle() {
    Linkage result = Linkage.cells.get(0x0017);
  if (result == null) try { result = Linkage.keep(0x0017, MethodHandles.lookup().findStatic(ApexProperties.class, "$$robo$$android_sysprop_ApexProperties$formatEnumList", formatEnumListType()), null); } catch (final ReflectiveOperationException failure) { result = Linkage.keep(0x0017, null, Linkage.failure(failure)); } catch (LinkageError failure) { result = Linkage.keep(0x0017, null, failure); }
    return (MethodHandle) result.get();
  }

  /**
   * Cells 24 and 25; the target takes no arguments and returns the raw Optional.
   */
  private static Optional invokeUpdatable() {
    Linkage result = Linkage.cells.get(0x0018);
  if (result == null) try { result = Linkage.keep(0x0018, Linkage.site(bootstrapStaticHandle(), MethodHandles.lookup(), "updatable", updatableType(), updatableHandle(), 0), null); } catch (LinkageError failure) { result = Linkage.keep(0x0018, null, failure); }
    try { return (Optional) ((CallSite) result.get()).getTarget().invokeExact(); }
    catch (final Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodType updatableType() {
    return MethodType.methodType(Optional.class, new Class[] {});
  }

  private static MethodHandle updatableHandle() {
    Linkage result = Linkage.cells.get(0x0019);
  if (result == null) try { result = Linkage.keep(0x0019, MethodHandles.lookup().findStatic(ApexProperties.class, "$$robo$$android_sysprop_ApexProperties$updatable", updatableType()), null); } catch (final ReflectiveOperationException failure) { result = Linkage.keep(0x0019, null, Linkage.failure(failure)); } catch (LinkageError failure) { result = Linkage.keep(0x0019, null, failure); }
    return (MethodHandle) result.get();
  }

  /**
   * Cell 26, linked with bootstrapInit from only the lookup, the name and the type, with no
   * implementation handle. Its target takes the instance and returns the Object that $$robo$init
   * stores.
   */
  private static Object invokeInitializing(final ApexProperties that) {
    Linkage result = Linkage.cells.get(0x001A);
  if (result == null) try { result = Linkage.keep(0x001A, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null); } catch (LinkageError failure) { result = Linkage.keep(0x001A, null, failure); }
    try { return ((CallSite) result.get()).getTarget().invokeExact(that); }
    catch (final Throwable t) { throw Linkage.pass(t); }
  }

  /**
   * Cell 27 is the last of the 28 slots.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage result = Linkage.cells.get(0x001B);
  if (result == null) try { result = Linkage.keep(0x001B, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null); } catch (final ReflectiveOperationException failure) { result = Linkage.keep(0x001B, null, Linkage.failure(failure)); } catch (LinkageError failure) { result = Linkage.keep(0x001B, null, failure); }
    return (MethodHandle) result.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, new Class[] {ApexProperties.class});
  }

  /** Lazily linked call sites and method handles, one cell each; a link failure is kept and rethrown on use. */
  private static final class Linkage {
    /**
     * Twenty-eight slots for indices 0x0000 through 0x001B; another call site would need its own
     * new index and a larger array.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(28);
    /**
     * Holds the CallSite or MethodHandle on success and null on failure.
     */
    final Object value;
    /**
     * Set only when linking failed, in which case value is null.
     */
    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet from null means the first stored cell wins. A thread that lost the race drops
     * its own result and returns the winner, so all callers share one linkage per index.
     */
    static Linkage keep(final int i, final Object value, final LinkageError error) {
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    /**
     * Rethrows the stored error on every use, so a failed link fails every call the same way
     * instead of retrying.
     */
    Object get() {
      if (error != null  ) throw error;
      return value;
    }

    /**
     * arguments[0] is the Lookup, [1] the name and [2] the MethodType. The result must be a
     * CallSite whose target type equals that MethodType exactly. Otherwise, or if the bootstrap
     * throws a non-Error, a BootstrapMethodError results; it is a LinkageError, so callers store
     * it.
     */
    static Object site(final MethodHandle bootstrap, final Object... arguments) {
      try {
        final Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return result;
      }
      catch (final Error e) { throw e; }
      catch (final Throwable t) { throw new BootstrapMethodError(t); }
    }

    /**
     * Requires a bootstrap whose first parameter is a Lookup, with at least two parameters. It
     * then passes the bootstrap's result through an identity handle for the class in arguments[2],
     * which converts the result to that type.
     */
    static Object constant(final MethodHandle bootstrap, final Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (final Error e) { throw e; }
      catch (final Throwable t) { throw new BootstrapMethodError(t); }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise the exception maps to a matching error,
     * e.g. a NoSuchMethodException "m" with no cause becomes a NoSuchMethodError "m" whose cause
     * is that exception; unmatched kinds become IncompatibleClassChangeError.
     */
    static LinkageError failure(final ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    /**
     * T is inferred as RuntimeException at each call and the cast is erased, so any Throwable,
     * checked ones included, is rethrown unchanged. The return type lets callers write "throw
     * Linkage.pass(t)" so the compiler sees that path end.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
      throw (T) t;
    }
  }
}
