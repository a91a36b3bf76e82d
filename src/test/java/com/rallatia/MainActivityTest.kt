/*
 * Checks that MainActivity takes its theme from the stored appearance preference at launch:
 * AppTheme by default, AppThemeDark once "pressa2" is written to church_appearance. It also checks
 * that a launch intent naming room, instance and token id leaves that room waiting for
 * consumeRoom.
 */
package com.rallatia

import android.content.Intent
import com.rallatia.host.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test fun startsInStoredThemeAndKeepsLaunchingRoom() {
    assertEquals(R.style.AppTheme, Host.start().get().themeResId)
    saveSession()
    Host.app.getSharedPreferences("church_appearance", 0).edit().putString("theme", "pressa2").commit()
    val intent = Intent(Host.app, MainActivity::class.java)
      .putExtra("church_instance", "i1").putExtra("church_token_id", "7").putExtra("church_room", 42L)

    assertEquals(R.style.AppThemeDark, Host.start(intent).get().themeResId)
    assertEquals("""resolve {"room_id":42,"instance_id":"i1"}""", Host.call(push::consumeRoom).toString())
  }
}
