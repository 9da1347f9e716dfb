/*
 * Item types for tagged payloads. MessageParser has a codec for only five of them and rejects the
 * rest.
 */
package net.dalsalix.mc.m.message;

public enum MessageType
{
    Unknown,
    
    Message,
    
    PublicState,

    SessionNonce,
    
    Certificate,
    
    SymmetricKey,
    
    RevocationList,
    
    CryptContainer,
    
    Command,
    
    Response,
    
    ProvisioningBaseData,
    
    AuthRef,
    
    
    ControlEvent
}
