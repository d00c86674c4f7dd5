/*
 * Checks under Robolectric that ApexProperties.updatable() reads "ro.apex.updatable" and turns its
 * text into an Optional<Boolean>, and that shadows can replace either the parser or updatable
 * itself. Each test sets the property through SystemProperties before calling updatable.
 */
package android.sysprop;

import static org.junit.Assert.assertEquals;

import android.os.SystemProperties;
import java.util.Optional;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class ApexPropertiesTest {

  @Test
  public void updatableReadsTheProperty() {
    SystemProperties.set("ro.apex.updatable", "true");
    assertEquals(Optional.of(true), ApexProperties.updatable());
  }

  @Test
  public void parseRulesIgnoreCaseAcceptDigitsAndRejectOtherText() {
    // Pairs of raw text and expected value, with null meaning empty: "TRUE" yields
    // Optional.of(true), "yes" yields Optional.empty().
    String[][] cases = {
      {"TRUE", "true"}, {"1", "true"}, {"False", "false"}, {"0", "false"}, {"", null}, {"yes", null}
    };
    for (String[] c : cases) {
      SystemProperties.set("ro.apex.updatable", c[0]);
      // The raw text is the assertion message, so a failure names its case.
      assertEquals(c[0], Optional.ofNullable(c[1]).map(Boolean::valueOf), ApexProperties.updatable());
    }
  }

  @Implements(ApexProperties.class)
  public static class ShadowParse {
    @Implementation
    protected static Boolean tryParseBoolean(String s) {
      // Accepts only "yes"; any other text, null included, gives false, never null.
      return "yes".equals(s);
    }
  }

  @Implements(ApexProperties.class)
  public static class ShadowUpdatable {
    @Implementation
    protected static Optional<Boolean> updatable() {
      return Optional.of(false);
    }
  }

  @Test
  @Config(shadows = ShadowParse.class)
  public void shadowedParserChangesUpdatable() {
    SystemProperties.set("ro.apex.updatable", "yes");
    // The real parser rejects "yes", so true here shows updatable calls the shadowed
    // tryParseBoolean.
    assertEquals(Optional.of(true), ApexProperties.updatable());
  }

  @Test
  @Config(shadows = ShadowUpdatable.class)
  public void shadowedUpdatableReplacesTheCall() {
    SystemProperties.set("ro.apex.updatable", "true");
    // The property says true, so false shows the whole method was replaced.
    assertEquals(Optional.of(false), ApexProperties.updatable());
  }

  @Test
  @Config(shadows = ShadowUpdatable.class)
  public void instanceCarriesItsShadow() {
    ApexProperties instance = Shadow.newInstanceOf(ApexProperties.class);
    assertEquals(ShadowUpdatable.class, Shadow.extract(instance).getClass());
  }
}
