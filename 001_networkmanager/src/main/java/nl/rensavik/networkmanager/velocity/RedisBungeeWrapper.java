/*
 * Returns the RedisBungee API from its static accessor on each call, with no caching.
 */
package nl.rensavik.networkmanager.velocity;

import com.imaginarycode.minecraft.redisbungee.RedisBungeeAPI;

public class RedisBungeeWrapper {

    public static RedisBungeeAPI getRedisBungee() {
        return RedisBungeeAPI.getRedisBungeeApi();
    }
}
