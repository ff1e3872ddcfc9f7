/*
 * Checks that the app's compiled resources load as the Robolectric host sees them, looking each
 * one up through the generated R ids. One test walks every int field of every nested R class by
 * reflection and checks its type, entry name and value. The other tests check the manifest label
 * and icon, the dev server settings, theme attributes, drawables and the first bytes of raw files.
 */
package net.obladex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's resources as the host loads them, looked up through R's ids. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Resources res = app.getResources();

  @Test
  public void everyFieldOfRResolvesToItsTypeAndName() throws IllegalAccessException {
    int count = 0;
    // Each nested class of R is named for its resource type, so its simple name is the expected
    // type name.
    for (Class<?> type : R.class.getDeclaredClasses()) {
      for (Field field : type.getDeclaredFields()) {
        // Non-int fields, such as int arrays, are skipped and not counted.
        if (field.getType() != int.class) continue;
        int id = field.getInt(null);
        // R turns the dots of style names into underscores, so Theme_App_SplashScreen must resolve
        // to Theme.App.SplashScreen.
        String name = type.getSimpleName().equals("style") ? field.getName().replace('_', '.') : field.getName();
        assertEquals(field.getName(), type.getSimpleName(), res.getResourceTypeName(id));
        assertEquals(name, res.getResourceEntryName(id));
        if (!type.getSimpleName().equals("style")) {
          TypedValue value = new TypedValue();
          // Passing true follows references, so an alias is checked by its final value; style
          // entries only have their type and name checked.
          res.getValue(id, value, true);
          assertTrue(field.getName(), value.type != TypedValue.TYPE_NULL);
        }
        count++;
      }
    }
    // Adding or removing any resource changes this total and fails the test.
    assertEquals(347, count);
  }

  @Test
  public void applicationTakesLabelAndIconFromTheManifest() {
    ApplicationInfo info = app.getApplicationInfo();
    assertEquals(R.string.app_name, info.labelRes);
    assertEquals(res.getString(R.string.app_name), info.loadLabel(app.getPackageManager()).toString());
    assertEquals(R.mipmap.ic_launcher, info.icon);
  }

  @Test
  public void devServerIsOnThisMachine() {
    assertEquals("localhost", res.getString(R.string.react_native_dev_server_ip));
    assertEquals(8081, res.getInteger(R.integer.react_native_dev_server_port));
  }

  @Test
  public void themesTakeTheAppColours() {
    Resources.Theme theme = res.newTheme();
    // Passing true lets the style's values replace any that are already set in the theme.
    theme.applyStyle(R.style.AppTheme, true);
    TypedArray primary = theme.obtainStyledAttributes(new int[] {android.R.attr.colorPrimary});
    assertEquals(res.getColor(R.color.colorPrimary, null), primary.getColor(0, 0));
    Resources.Theme splash = res.newTheme();
    splash.applyStyle(R.style.Theme_App_SplashScreen, true);
    TypedArray background = splash.obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
    // The window background is compared by resource id rather than by colour, so it must point
    // straight at this colour resource.
    assertEquals(R.color.splashscreen_background, background.getResourceId(0, 0));
  }

  @Test
  public void imagesLoadAsDrawables() {
    assertEquals(1, app.getDrawable(R.drawable.assets_storelogos_burgerlablogo).getIntrinsicWidth());
    Drawable backIcon = app.getDrawable(
        R.drawable.__node_modules_pnpm_reactnavigationelements2930_reactnavigationnative738_reactnative0815_b_e4c26d1e4b241d26f27505c92a649a69_node_modules_reactnavigation_elements_lib_module_assets_backicon);
    assertTrue(backIcon.getIntrinsicWidth() > 1);
    assertNotNull(app.getDrawable(R.mipmap.ic_launcher));
  }

  @Test
  public void rawFilesOpen() throws IOException {
    assertArrayEquals(new byte[] {0, 1, 0, 0}, head(
        R.raw.__node_modules_pnpm_expovectoricons1511_expofont14012_expo54037_reactnative0815_babelcor_50249ddd10eac38b0bd9815af85184b0_node_modules_expo_vectoricons_build_vendor_reactnativevectoricons_fonts_fontawesome5_brands));
    assertEquals("RIFF", new String(head(R.raw.assets_alarmorder), StandardCharsets.US_ASCII));
    assertEquals("<?xm", new String(head(R.raw.keep), StandardCharsets.US_ASCII));
  }

  private byte[] head(int id) throws IOException {
    try (InputStream in = res.openRawResource(id)) {
      // For a file shorter than four bytes, readNBytes returns fewer bytes, so the caller's
      // comparison fails instead of throwing.
      return in.readNBytes(4);
    }
  }
}
