package net.zalvovan.mobileauth.api.domain;

/**
 * <p>Marker interface for requests of Mobile Auth Service</p>
 * 
 *
 */
public interface MobileAuthRequest {
}
