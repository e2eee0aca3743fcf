package com.prirara.zeo;

import static org.junit.Assert.assertTrue;

import com.prirara.zeo.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void loginReachesTheDialerWithTheOperatorsHeaderAndFooter() throws Exception {
        Phone phone = StandIn.phone();
        String dialer = StandIn.login(phone, "123", "1001", "secret");
        assertTrue(dialer, dialer.contains("== MainActivity"));
        assertTrue(dialer, dialer.contains("brandname: Zeo Test"));
        assertTrue(dialer, dialer.contains("footer: www.zeo.test"));
    }
}
