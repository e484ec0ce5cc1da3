package net.zalvovan.mobileauth.api.event;

/**
 * <p>Marker interface for callbacks of Mobile Auth Service</p>
 * 
 *
 */
public interface MobileAuthCallback{
}
