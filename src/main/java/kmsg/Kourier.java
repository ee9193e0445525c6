package kmsg;

import com.elranix.kmsg.kourier.ITag;
import com.elranix.kmsg.kourier.KourierDictDef;
import com.elranix.kmsg.kourier.KourierMetaDef;
import com.elranix.kmsg.kourier.KourierMsgDef;
import com.elranix.kmsg.kourier.KourierTagDef;

import java.util.ArrayList;
import java.util.List;

/**
 * mInList is the FIFO of received messages that passed checkMessage. mOutList is the FIFO of
 * messages waiting to be sent.
 */
public class Kourier {
	KList mInList;
	KList mOutList;
	KourierDictDef mDictDef;

	/**
	 * @param dictDef the dictionary definition
	 */
	public Kourier(KourierDictDef dictDef) {
		mInList = new KList();
		mOutList = new KList();

		mDictDef = dictDef;

	}

/**
 * 	Queue a Kourier message for transmission
 *  The message is checked before it is placed in the outgoing FIFO.
 * @param msg Kourier message to be queued for transmission
 * @return list of KourierError's in the case of errors, null in the case of success.
 */
	public KourierErrors sendMessage(KMsg msg) {
		// Only messages that pass checkMessage, which returns null on success, are queued.
		KourierErrors l = checkMessage(msg);

		if (l == null) {
			mOutList.add(msg);
		}

		return l;
	}
	
	
	/**
	 * 	Fetch a Kourier message received by the module if available
	 * @return KMsg if a message is available (null is returned in the case of 
	 * 			an empty fetch FIFO)
	 */
	public KMsg getMessage() {
		
		return (KMsg) mInList.pull();
		
	}
	
	/**
 * 
 * @param buf
 * @param size 
 * @return List<KourierError> A list of Kourier Errors will be produced in the case of errors,
 *  otherwise return null.
 */
	public KourierErrors bytesIn(Buffer buf, int size) {
		// A parse failure yields exactly one KErrorMsgParse and queues nothing.
		KourierErrors l = new KourierErrors();

		KMsg msg;
		msg = KMsg.parseMsg(buf);

		if (msg == null) {
			l.addError(new KErrorMsgParse());

			return l;
		}

		l = checkMessage(msg);

		if (l == null) {
			mInList.add(msg);
		}

		return l;
	}

	/**
	 * 
	 * @param buf
	 * @param size
	 * @return
	 */

	public KourierErrors bytesIn(byte buf[], int size) {
		Buffer temp = new Buffer();
		for (int x = 0; x < buf.length; x++) {
			// Example: the byte 0xF0 is -16 in Java and is stored as 240.
			temp.Add( buf[x] & 0xff);// getting the unsigned byte, byte is a signed
		}
		return bytesIn(temp, size);

	}
 
/**
 * Copy the byte structure of the outgoing message to the module transmission buffer
 * @param buf the module transmission buffer
 * @param size  available length of the transmission buffer
 * @return null in the case of a successful copy or no pending message, otherwise the errors:
 *         a buffer size error if the buffer is null or not large enough to accommodate the
 *         outgoing message, a message process error in the case of a failed message copy.
 */
	public KourierErrors bytesOut(Buffer buf, int size) {
		KMsg msg;

		// getfirst looks at the head without removing it. On a size error the message stays
		// queued, so the caller can retry with a larger buffer.
		msg = (KMsg) mOutList.getfirst();

		if (msg != null) {
			int bytes_tx = msg.getMsgBytes();

			if (size >= bytes_tx && buf != null) {
				int bytes_processed;
				bytes_processed = msg.getMsg(buf);

				// The message is dequeued once getMsg has run, even if its byte count then
				// differs.
				mOutList.pull();
				if (bytes_processed != bytes_tx) {
					KourierErrors l = new KourierErrors();
					l.addError(new KErrorMsgProcess());
					return l;
				}
			} else {
				KourierErrors l = new KourierErrors();

				l.addError(new KErrorBufferSize(bytes_tx));
				return l;
			}
		}
		
		return null;
	}


	public KourierErrors bytesOut(byte[] buf, int size) {
		Buffer v = new Buffer();
		KourierErrors l = bytesOut(v, size);
		
		// buf must hold at least as many bytes as the message wrote.
		for (int i = 0; i < v.Length(); i++) buf[i] = (byte)v.Get(i);
			
		return l;
	}

	
	
	
	/**
	 * 
	 * @return true if output buffer is ready
	 */
	public boolean bytesOutReady() {
		
		if (mOutList.size() > 0) {
			return true;
		}
		return false;
	}

	
	
	/**
	 * 
	 * @param msg
	 * @return a list of kourier errors or null if no errors were found
	 */
	public KourierErrors checkMessage(KMsg msg) {
		KourierErrors l = new KourierErrors();
		KourierMsgDef msg_def;

		if (msg == null) {
			l.addError(new KErrorNullPointer());
			return l;
		}

		msg_def = findMsgDef(msg.getMsgID());

		if (msg_def == null) {
			l.addError(new KErrorMsgID(msg.getMsgID()));
			return l;
		}

		// Only a null message or an unknown message ID produces errors. The loop leaves the
		// message's tag cursor advanced.
		short tag_count = msg.getTagCount();

		msg.gotoFirst();
		for (int i = 0; i < tag_count; i++) {
			KTag t = msg.getTag();

			if (t == null) {
				break;
			}
		}

		if (l.size() == 0) {
			return null;
		}

		return l;
	}

	/**
	 * test if a tag is a meta data tag
	 * 
	 * @param kDef
	 * @param tagId
	 * @return
	 */

	public boolean isMeta(KourierDictDef kDef, short tagId) {
		// A null dictionary gives false. Only the first getMetaCount entries are scanned.
		List<KourierMetaDef> meta_list = new ArrayList<KourierMetaDef>();
		short meta_count;

		if (kDef == null)
			return false;

		meta_list = kDef.getMetaDefinitions();
		meta_count = (short) kDef.getMetaCount();

		for (int i = 0; i < meta_count; i++) {

			if (meta_list.get(i).getTagId() == tagId) {

				return true;
			}
		}
		return false;
	}

	/**
	 * Each of the first getRequiredCount message tags must appear among the first tagCount entries
	 * of tags. One KErrorMissingTag is added per absent tag, and null is returned when none are
	 * missing.
	 */
	private KourierErrors checkMessageTags(KourierMsgDef msgDef,
			ArrayList<ITag> tags, short tagCount) {
		KourierErrors list = new KourierErrors();
		boolean found = false;

		// Check if all necessary tags are found in the definition
		for (int i = 0; i < msgDef.getRequiredCount(); i++) {
			found = false;
			for (int j = 0; j < tagCount; j++) {
				if (tags.get(j).ordinal() == msgDef.getMessageTags().get(i).intValue()) {
					found = true;
					break;
				}
			}

			if (!found) {
				list.addError(new KErrorMissingTag( msgDef.getMessageTags().get(i)));
			}
		}

		if (list.size() == 0) {
			return null;
		}

		return list;

	}
	/**
	 * 
	 * @param msgId
	 * @return the message definition, or null if none matches
	 */
	private KourierMsgDef findMsgDef(short msgId) {
		// Linear search in which the first matching ID wins.
		for (int i = 0; i < mDictDef.getMessageCount(); i++) {
			if (msgId == mDictDef.getMessageDefinitions().get(i).getMessageId()) {
				return mDictDef.getMessageDefinitions().get(i);
			}
		}
		return null;
	}

	/**
	 * @param tagId
	 * @return the tag definition, or null if none matches
	 */
	private KourierTagDef findTagDef(short tagId) {
		for (int i = 0; i < mDictDef.getTagCount(); i++) {
			if (tagId == mDictDef.getTagDefinitions().get(i).getTagId()) {
				return mDictDef.getTagDefinitions().get(i);
			}
		}
		return null;
	}

}
