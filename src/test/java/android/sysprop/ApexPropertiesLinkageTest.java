package android.sysprop;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** Runs outside a Robolectric sandbox, where no call site can be linked. */
public class ApexPropertiesLinkageTest {

  @Test
  public void linkFailureIsKeptAndRethrownOnEveryCall() {
    BootstrapMethodError first = assertThrows(BootstrapMethodError.class, ApexProperties::updatable);
    assertSame(first, assertThrows(BootstrapMethodError.class, ApexProperties::updatable));
  }
}
