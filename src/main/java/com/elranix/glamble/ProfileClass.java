package com.elranix.glamble;

import com.elranix.glamble.Utils.Utilities;

import java.util.ArrayList;
import java.util.Arrays;

import kmsg.Codec;
import kmsg.KMsg;
import kmsg.KTag;
import kmsg.Kourier;
import kmsg.KourierErrors;
import kmsg.KourierMessage;

/**
 * This class encapsulates the decision logic
 * that processes the message setProfile Request
 * from a Glamble and extracts the profile values
 * from the setProfile message.
 */

 public class ProfileClass {
     public byte [] _kmsg;
     public String _alias;
     public short _index;
     public boolean _active;
     /**
      * Keeps its own copy of the message bytes, so later writes to the caller's array leave _kmsg
      * unchanged.
      */
     private ProfileClass(final byte [] kmsg, final String alias, final short index, final boolean active) {
         this._kmsg = Arrays.copyOf(kmsg,kmsg.length);
         this._alias = alias;
         this._index = index;
         this._active = active;
     }

     public static ProfileClass parseProfile(final byte [] kmsg) {
        final GLAM glam = new GLAM();
        final Kourier kourier = new Kourier(glam.DictDef);
        final Codec codec = new Codec(glam.DictDef);
        KourierErrors kerrs;
        // An empty message is never fed to the parser; getMessage below then decides the outcome,
        // and any exception there yields null.
        if (kmsg.length > 0) {
            kerrs = kourier.bytesIn(kmsg, kmsg.length);
            if (kerrs != null) {
                Utilities.printErrors(kerrs);
                return  null;
            }
        }
        ArrayList<KTag> inputKTags = null;
        try {
            KMsg inputKMsg = kourier.getMessage();
            KourierMessage parsedKMsg = new KourierMessage().parseKMsg(glam.DictDef, inputKMsg);
            inputKTags = parsedKMsg.getTags();
            // Before we can begin processing the profile message
            // we must first unpack the ktags
        } catch (Exception tagExcep) {
            return null;
        }
        boolean isActive = false;
        String lockDesc = null;
        // 255 means the key index has not been seen yet, so a tag carrying 255 counts as absent.
        short keyIndex = 255;
        for(KTag t : inputKTags) {
            GLAM.GLAM_TagID identifyTag = Utilities.toKTagID(t.getTagID());
            // Check to see if we processed enough tags
            if (lockDesc != null && isActive && keyIndex != 255) {
                return new ProfileClass(kmsg, lockDesc, keyIndex, isActive);
            }
            if (identifyTag == GLAM.GLAM_TagID.TAG_LOCK_DESC) {
                // save the value
                lockDesc = codec.getString(t);
            }
            // Only the presence of this tag matters; its value is never read.
            if (identifyTag == GLAM.GLAM_TagID.TAG_KEY_BAR) {
                isActive = true;
            }
            if (identifyTag == GLAM.GLAM_TagID.TAG_KEY_INDICATE) {
                keyIndex = codec.getUInt8(t);
            }
        }
        // failed to process the profile properly
        // 1) No lock description
        // 2) No key indicating the position of the profile.
        if (!(lockDesc != null && keyIndex != 255)) {
            return null;
        }
        return new ProfileClass(kmsg, lockDesc, keyIndex, isActive);
    }
 }
