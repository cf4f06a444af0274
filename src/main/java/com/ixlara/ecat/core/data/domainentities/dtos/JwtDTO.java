package com.ixlara.ecat.core.data.domainentities.dtos;

/**
 * The session token the server returns on login (JWT) and how the user was authenticated
 * (a TokenDTO.AuthenticationTypeEnum code). Kept in secure prefs and sent with every request.
 */
public class JwtDTO {
    public String jwtString;
    public int authenticationType;
}
