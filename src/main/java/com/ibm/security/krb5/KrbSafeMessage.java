package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.HostAddress;
import com.ibm.security.krb5.internal.KRBSafe;
import com.ibm.security.krb5.internal.KRBSafeBody;
import com.ibm.security.krb5.internal.KdcErrException;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.SeqNumber;
import com.ibm.security.krb5.internal.crypto.KrbCryptoException;

import java.io.IOException;

class KrbSafeMessage extends KrbAppMessage {

    /**
     * This is sent by the client
     */
    private byte [] encodedMessage;
    
    /**
     * This is received by the client
     */
    private byte [] decodedData;
    
    /**
     * Constructor to call when you are the client and want to send a safe
     * message.
     * @param userData
     * @param cred
     * @param key
     * @param timestamp
     * @param seqNumber
     * @param sAddress
     * @param rAddress
     * @throws KrbException
     * @throws IOException
     */
    public KrbSafeMessage(
                          byte [] userData,
                          Credentials cred,
                          EncryptionKey key,
                          KerberosTime timestamp,
                          SeqNumber seqNumber,
                          HostAddress sAddress,
                          HostAddress rAddress) throws KrbException, IOException {
        key = (key != null) ? key : cred.sessionKey;
        encodedMessage = encodeSafe(userData,
                                    key,
                                    timestamp,
                                    seqNumber,
                                    sAddress,
                                    rAddress);
    }
    
    /**
     * Constructor to call when you are the client and you receive a safe
     * message.
     * @param message
     * @param cred
     * @param key
     * @param seqNumber
     * @param sAddress
     * @param rAddress
     * @param doTimestamp
     * @param doSequence
     * @throws KrbException
     * @throws IOException
     */
    public KrbSafeMessage(
                          byte [] message,
                          Credentials cred,
                          EncryptionKey key,
                          SeqNumber seqNumber,
                          HostAddress sAddress,
                          HostAddress rAddress,
                          boolean doTimestamp,
                          boolean doSequence) throws KrbException, IOException {
        KRBSafe message_ = new KRBSafe(message);
        key = (key != null) ? key : cred.sessionKey;
        decodedData = verifySafe(message_,
                                 key,
                                 seqNumber,
                                 sAddress,
                                 rAddress,
                                 doTimestamp,
                                 doSequence,
                                 cred.client,
                                 cred.client.getRealm());
    }
    
    public byte [] getEncodedMessage(){
        return encodedMessage;
    }

    public byte [] getDecodedData(){
        return decodedData;
    }

    /**
     * Method used to generate a safe message when you are the client. 
     * @param userData The data to be send as is.
     * @param key the key used for the checksum
     * @param timestamp the current timestamp
     * @param seqNumber the current sequence number
     * @return the encoded data
     * @throws Asn1Exception ASN.1 encoding exception
     * @throws IOException IO exception
     * @throws KdcErrException KDC error
     * @throws KrbApErrException Kerberos AP error
     * @throws KrbCryptoException cryptographic error
     */
    private byte [] encodeSafe(byte [] userData,
                               EncryptionKey key,
                               KerberosTime timestamp,
                               SeqNumber seqNumber,
                               HostAddress sAddress,
                               HostAddress rAddress) throws Asn1Exception,
                                                            IOException,
                                                            KdcErrException,
                                                            KrbApErrException,
                                                            KrbCryptoException{
        Integer seq_num = null;
        Integer usecs = null;
        if (timestamp != null){
            usecs = new Integer(timestamp.getMicroSeconds());
        }
        if (seqNumber != null){
            seq_num = new Integer(seqNumber.current());
            seqNumber.step();
        }
        KRBSafeBody body = new KRBSafeBody(userData,
                                           timestamp,
                                           usecs,
                                           seq_num,
                                           sAddress,
                                           rAddress);
        byte [] asn1encodedSafeBody = body.asn1Encode();
        Checksum cksum = new Checksum(Checksum.SAFECKSUMTYPE_DEFAULT,
                                      asn1encodedSafeBody,
                                      key);
        
        KRBSafe msg = new KRBSafe(body, cksum);
        msg.asn1Encode();
        return msg.asn1Encode();
    }

    /**
     * Method to use when you are the client. This method performs the following
     * <LI>Checksum verification
     * <LI>Timestamp verification
     * <LI>Sequence number verification
     * @param msg the KRBSafe message
     * @param key the key used for the checksum
     * @param seqNumber the current sequence number
     * @param sAddress the sender's address
     * @param rAddress the recipient's address
     * @param timestampRequired if present in the message, whether the timestamp
     *                          processing should be performed
     * @param seqRequired if present in the message, whether the sequence number
     *                    processing should be performed
     * @param cname the client's name
     * @param realm the client's realm
     * @return The user data contained within the message
     * @throws Asn1Exception ASN.1 decoding exception
     * @throws KdcErrException KDC error
     * @throws KrbApErrException Kerberos AP error
     * @throws IOException IO exception
     * @throws KrbCryptoException cryptographic error
     */
    private byte [] verifySafe(KRBSafe msg,
                               EncryptionKey key,
                               SeqNumber seqNumber,
                               HostAddress sAddress,
                               HostAddress rAddress,
                               boolean timestampRequired,
                               boolean seqRequired,
                               PrincipalName cname,
                               Realm realm) throws Asn1Exception,
                                                   KdcErrException,
                                                   KrbApErrException,
                                                   IOException,
                                                   KrbCryptoException{
        byte [] asn1encodedSafeBody = msg.safeBody.asn1Encode();
        
        if (!msg.cksum.verifyKeyedChecksum(asn1encodedSafeBody, key)){
            // checksum mismatch: the message was modified
            throw new KrbApErrException(41);
        }
        verifyMessageFields(msg.safeBody.timestamp,
                   msg.safeBody.usec,
                   msg.safeBody.seqNumber,
                   msg.safeBody.sAddress,
                   msg.safeBody.rAddress,
                   seqNumber,
                   sAddress,
                   rAddress,
                   timestampRequired,
                   seqRequired,
                   cname,
                   realm);
        return msg.safeBody.userData;
    }    
    
}
