/*
 * Builds the android.os.Message objects that carry game events between handlers, and routes some
 * events either to a local Handler or across the network. Each message stores its MessageType
 * ordinal in what and its payload in the data Bundle under string-resource keys: a reference
 * number, a send delay in milliseconds, and fields such as spell name, source and target. Most
 * factory methods take a fresh reference from the shared static counter, while the hit-timer
 * methods reuse a reference the caller passes in. sendMessage reads the delay back out of the
 * Bundle to choose between an immediate and a delayed post. The Send* methods compare a
 * destination code with a source code and either handle the event locally or wrap it in a network
 * message for the remote device.
 */
package com.calnofen.magicbattlelite;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class MessageFactory {

	/**
	 * The ordinal of each value is written into Message.what and mapped back by getMessageType, so
	 * the order of these entries is the wire format between sender and receiver. For example,
	 * POST_STATIC has ordinal 8, and a message with what 8 is read back as POST_STATIC. Inserting
	 * or reordering an entry changes the meaning of every later ordinal. The 26 entries give
	 * ordinals 0 to 25.
	 */
	enum MessageType
	{
		FLASH,
		GESTURE_LEARNED,
		LOCAL_GESTURE_RECOGNISED,
		GESTURE_RECOGNISED,
		GESTURE_START_RECOGNITION,
		GESTURE_RECOGNITION_SERVICE_READY,
		CREATE_GET_LABELS,
		
		POST_PROJECTABLE,
		POST_STATIC,
		POST_HIT_TIMER,
		POST_SILENCE_EXPIRY,
		POST_STATUS_REMOVAL,
		MAGIC_REGEN,
		PLAYER_DEAD,
		OPPONENT_DEAD,
		OPPONENT_THREAD_STOPPING,
		AUDIO_EVENT,
		POST_MATCH_RESPONSE,
		POST_MATCH_CHALLENGE,
		POST_MATCH_HIT_TIMER, 
		PROCESS_NEXT_PLAYER_SPELL,
		PROCESS_NEXT_OPPONENT_SPELL,
		YOU_WON,
		PLAYER_WINS,
		UPDATE_DISPLAY, 
		LEVEL_UP
	}; 
	
	private static String TAG = "MessageFactory";
	/**
	 * When false, every Log.d block guarded by this flag is skipped.
	 */
	private static boolean DEBUG = false; 
	/**
	 * Shared by every factory method that calls getNextRef. It starts at 0, so the first reference
	 * handed out is 0.
	 */
	public static int referenceCounter = 0; 
	
	/**
	 * Returns the current value and then increments it. The method is synchronized on the class,
	 * so two threads calling it at once get different numbers. Java int arithmetic wraps, so after
	 * Integer.MAX_VALUE the next value handed out is Integer.MIN_VALUE.
	 */
	public synchronized static int getNextRef()
	{
		return referenceCounter++;
	}

	public static int getMessageRef(Message msg)
	{
		// Bundle.getInt returns 0 for a missing key. Messages built without a reference, such as
		// the start-recognition, service-ready and process-next messages, therefore read back as
		// reference 0.
		return msg.getData().getInt(MBApplication.getStr(R.string.keyMessageRef));
	}

	public static MessageType getMessageType(Message msg)
	{
		// Indexes the enum values by what. A what outside 0 to 25 throws
		// ArrayIndexOutOfBoundsException instead of returning null.
		return MessageType.values()[msg.what]; 
	}

	public static int getDelayTime(Message msg)
	{
		// A missing delay key reads as 0. For example, createRecognitionServiceReady stores no
		// delay, so sendMessage posts it at once.
		return msg.getData().getInt(MBApplication.getStr(R.string.keyMessageDelay));	
	}
	
// this is like the old calling the handler directly, but this also allows for 
// some pre-handoff activity like logging	
	public static void sendMessage(Handler dest, Message m)
	{
	    // Builds one multi-line log entry from the Bundle fields. String keys that were never set
	    // print as null, and int keys print as 0, so the dump works for every message type.
	    if (DEBUG)
	    {
	      	String s = "------------------------------------------------\n";
			s+= "type: " + MessageType.values()[m.what] + "\n";
	    	s+= "msgRef: " + MessageFactory.getMessageRef(m) + "\n";
	    	s+= "delay: " +  m.getData().getInt(MBApplication.getStr(R.string.keyMessageDelay)) + "\n";
	    	s+= "spell: " + m.getData().getString(MBApplication.getStr(R.string.keySpellName)) + "\n";
	    	s+= "performance: " + m.getData().getString(MBApplication.getStr(R.string.keySpellPerformance)) + "\n";
	    	s+= "source: " + m.getData().getInt(MBApplication.getStr(R.string.keyMessageSource)) + "\n";
	    	s+= "target: " + m.getData().getInt(MBApplication.getStr(R.string.keyMessageTarget)) + "\n";
			s+= "------------------------------------------";
	    	Log.d(TAG, s);
	    }
	    
		// The delay is taken from the message itself, so the caller's choice of factory method
		// decides the timing. For example, a message from createPlayerPostStaticMessage waits 2000
		// ms here.
		int delay= getDelayTime(m);
	    // A delay of exactly 0 goes through the plain send. Any other value, including a negative
	    // one, goes to sendMessageDelayed, which Android treats as milliseconds from now and
	    // clamps below zero to zero.
	    if (delay == 0)
	    {
	    	dest.sendMessage(m);
	    }
	    else
	    {
	    	dest.sendMessageDelayed(m, delay);	
	    }
	}

	static public Message createOpponentThreadStoppingMessage()
	{
		// Message.obtain takes a message from Android's shared pool. getData on it creates an
		// empty Bundle when none exists, so the put calls that follow never act on a null Bundle.
		Message msg = Message.obtain(); 
		msg.what = MessageType.OPPONENT_THREAD_STOPPING.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageRef), getNextRef()); 
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), 0); 
		return msg; 
	}

	/**
	 * Builds a FLASH message with a fresh reference and no send delay. The text, colour and
	 * display length go into the Bundle for the receiving handler.
	 */
	static public Message createFlashMessage(String flashText, int duration, int colour)
	{
		Message msg = Message.obtain(); 
		msg.what = MessageType.FLASH.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageRef), getNextRef()); 
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), 0); 
		// duration is stored under keyMessageLength, not keyMessageDelay. The flash is sent at
		// once, and this value only sets how long it is shown.
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageLength), duration); 
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageFlashColour), colour); 
		msg.getData().putString(MBApplication.getStr(R.string.keyFlashName), flashText);
		return msg;
	}	
	
	/**
	 * The caller's delay becomes the send delay, so the regen event fires that many milliseconds
	 * after sendMessage is called.
	 */
	static public Message createMagicRegenMessage(int delay)
	{
		Message msg = Message.obtain(); 
		msg.what = MessageType.MAGIC_REGEN.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageRef), getNextRef()); 
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), delay);
		return msg;
	}
	
	/**
	 * This two-argument form builds LOCAL_GESTURE_RECOGNISED and stores no source or target. The
	 * four-argument overload below builds GESTURE_RECOGNISED instead, so the choice of overload
	 * decides which branch a receiver takes.
	 */
	static public Message createGestureRecognisedMessage(String spellName, String performance)
	{
		Message msg = Message.obtain(); 
		msg.what = MessageType.LOCAL_GESTURE_RECOGNISED.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageRef), getNextRef()); 
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), 0);
		msg.getData().putString(MBApplication.getStr(R.string.keySpellName), spellName);
		msg.getData().putString(MBApplication.getStr(R.string.keySpellPerformance), performance);
		return msg;		
	}

	/**
	 * Builds GESTURE_RECOGNISED with a fresh reference, no send delay, and the spell name and
	 * performance strings under the same keys the two-argument form uses.
	 */
	static public Message createGestureRecognisedMessage(String spellName, String performance, int source, int target)
	{
		Message msg = Message.obtain(); 
		msg.what = MessageType.GESTURE_RECOGNISED.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageRef), getNextRef()); 
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), 0); 
		msg.getData().putString(MBApplication.getStr(R.string.keySpellName), spellName);
		msg.getData().putString(MBApplication.getStr(R.string.keySpellPerformance), performance);
		// source and target are stored under the source and target keys. This is the same place
		// the post messages keep their from and to values.
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageSource), source);
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageTarget), target);
		return msg;
	}
	
	/**
	 * The learned gesture's name goes under the spell-name key, the same key recognised-spell
	 * messages use.
	 */
	static public Message createGestureLearnedMessage(String name)
	{
		Message msg = Message.obtain(); 
		msg.what = MessageType.GESTURE_LEARNED.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageRef), getNextRef()); 
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), 0);
		msg.getData().putString(MBApplication.getStr(R.string.keySpellName), name);
		return msg;			
	}
	
	static public Message createStartRecognitionMessage()
	{
		Message msg = Message.obtain();
		msg.what = MessageType.GESTURE_START_RECOGNITION.ordinal();
		// Stores only a delay of 1000 ms and no reference, so sendMessage posts it one second
		// later and getMessageRef reads 0.
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), 1000);
		return msg; 
	}

	/**
	 * Unlike most factory methods, this one does not call getNextRef. It stores the caller's ref,
	 * so the timer message carries the same number as the event the caller took it from.
	 */
	public static Message createPlayerPostHitTimerMessage(final String name, int ref, final int delay, int source, int target)
	{
		if (DEBUG)
		{
			Log.d(TAG, "createPlayerPostHitTimerMessage: (" + name+ "," + ref+ "," + delay+","+source+","+target+")");
		}
		
		Message msg = Message.obtain(); 
		msg.getData().putString(MBApplication.getStr(R.string.keySpellName), name);
		msg.what = MessageType.POST_HIT_TIMER.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageRef), ref); 
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), delay); 
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageSource), source);
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageTarget), target);
		return msg; 
	}
	
	/**
	 * A projectable post always waits 1000 ms before delivery. It records the caster as source and
	 * the receiver as target.
	 */
	static public Message createPlayerPostProjectableMessage(String name, int from, int to)
	{
		Message msg = Message.obtain(); 
		msg.what = MessageType.POST_PROJECTABLE.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageRef), getNextRef()); 
		msg.getData().putString(MBApplication.getStr(R.string.keySpellName), name);

		// This delay is fixed here and not taken from the caller.
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), 1000); 
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageSource), from);
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageTarget), to);

		return msg; 
	}

	/**
	 * A static post records only the caster as source and waits a fixed 2000 ms. That is twice the
	 * delay of a projectable post.
	 */
	static public Message createPlayerPostStaticMessage(String name, int from)
	{
		Message msg = Message.obtain(); 
		msg.what = MessageType.POST_STATIC.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageRef), getNextRef()); 
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), 2000); 
		msg.getData().putString(MBApplication.getStr(R.string.keySpellName), name);
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageSource), from);
		return msg; 
	}	
	
	/**
	 * The caller's delay is the silence length in milliseconds. The affected player is stored as
	 * source so the receiver knows whose silence ends.
	 */
	static public Message createPlayerPostSilenceExpiryMessage(int delay,int player)
	{
		Message msg = Message.obtain(); 
		msg.what = MessageType.POST_SILENCE_EXPIRY.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageRef), getNextRef());
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), delay);
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageSource), player);
		
		return msg; 
	}
	
	/**
	 * The time argument becomes the send delay, so the status named by name is removed once that
	 * many milliseconds have passed after sending.
	 */
	static public Message createPlayerPostStatusRemovalMessage(final String name, final int time,final int player)
	{
		Message msg = Message.obtain(); 
		msg.what = MessageType.POST_STATUS_REMOVAL.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageRef), getNextRef()); 
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), time);
		msg.getData().putString(MBApplication.getStr(R.string.keySpellName), name);
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageSource), player);
		return msg; 
	}
	
	static public Message createPlayerIsDeadMessage(int deadPlayerId)
	{
		Message msg = Message.obtain(); 
		msg.what = MessageType.PLAYER_DEAD.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageRef), getNextRef());
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), 0);
		// the dead player is the message's source
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageSource), deadPlayerId);
		return msg; 
	}

	/**
	 * Carries only a reference and a zero delay. No player id is stored, unlike PLAYER_DEAD.
	 */
	static public Message createPlayerIsWinnerMessage()
	{
		Message msg = Message.obtain(); 
		msg.what = MessageType.PLAYER_WINS.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageRef), getNextRef());
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), 0);
		return msg; 
	}
	
	/**
	 * Shared base for every sound-event factory: an AUDIO_EVENT with a fresh reference and no
	 * delay. Each caller then adds a type tag and the text to speak. The tag is the creating
	 * method's name, used as a plain string.
	 */
	private static Message getBasicSoundEvent()
	{
		Message msg = Message.obtain(); 
		msg.what = MessageType.AUDIO_EVENT.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageRef), getNextRef());
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), 0);
		return msg;
	}

	/**
	 * Delivers the audio event locally when destCode equals sourceCode. Otherwise it forwards only
	 * the type tag and spoken text to the remote device, and the remote copy is sent only when
	 * Network.needToSendNetworkMessage reports a remote server.
	 */
	public static void SendAudioMessage(Handler dest, int destCode, int sourceCode, Message msg)
	{
		// The local branch calls dest.sendMessage directly, not this class's sendMessage, so the
		// debug dump and the delay lookup are skipped. Sound events carry a zero delay, so the
		// timing is the same.
		if (destCode == sourceCode)
		{
			// true regardless of whether in ad-hoc mode or not 
			dest.sendMessage(msg);
		}
		else
		{
			// only need to send over network if we have a remote server
			if (Network.needToSendNetworkMessage())			
			{
				// Only the two strings cross the network. The reference number and what of the
				// local Message are not included in the AudioNetworkMessage.
				Network.sendMessageToRemoteDevice(new AudioNetworkMessage(msg.getData().getString(MBApplication.getStr(R.string.keyMessageType)), msg.getData().getString(MBApplication.getStr(R.string.keyMessageTextToSpeak))));	
			}
		}
	}
	
	public static Message createGestureRecognisedSoundEventMessage(String spellName)
	{
		Message msg = getBasicSoundEvent();
		// The tag lets a receiver tell sound events apart, because every one of them shares the
		// AUDIO_EVENT what value.
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createGestureRecognisedSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), spellName);
		return msg;
	}

	public static Message createGestureRecognisedPerformanceSoundEventMessage(String performance)
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createGestureRecognisedPerformanceSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), performance);
		return msg;
		
	}
	public static Message createGestureRecognisedSpellSoundEventMessage(String spellName)
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createGestureRecognisedSpellSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), spellName);
		return msg;
		
	}

	public static Message createGestureRecognisedOpponentSpellSoundEventMessage(String spellName)
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createGestureRecognisedOpponentSpellSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), spellName);
		return msg;
		
	}
	
	// KEEP - opponent has cast and it is heading to you 
	public static Message createOpponentGestureRecognisedProjectableSoundEventMessage(String spellName)
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createOpponentGestureRecognisedProjectableSoundEventMessage");
		// The spell name comes first, followed by a space and the incoming announcement. For
		// example, the spell name Fire gives "Fire " followed by that resource string.
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), spellName + " " + MBApplication.getStr(R.string.announceIncoming));
		return msg;
	}

	// KEEP - opponent has cast a static spell 
	public static Message createOpponentGestureRecognisedStaticSoundEventMessage(String spellName)
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createOpponentGestureRecognisedStaticSoundEventMessage");
		// Here the order is reversed from the projectable case: the static announcement comes
		// first, then a space, then the spell name.
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), MBApplication.getStr(R.string.announceOpponentStatic) + " " + spellName);
		return msg;
	}

	public static Message createCancellingSpellSoundEventMessage(String cancellingSpellName, String cancelledSpellName)
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createCancellingSpellSoundEventMessage");
		// Built from cancellingSpellName, "has", "cancelled" and cancelledSpellName, with single
		// spaces between them.
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), cancellingSpellName + " " + MBApplication.getStr(R.string.announceHas) + " " + MBApplication.getStr(R.string.announceCancelled) + " " + cancelledSpellName);
		return msg;
	}

	public static Message createCancelledSpellSoundEventMessage(String cancellingSpellName, String cancelledSpellName)
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createCancelledSpellSoundEventMessage");
		// Built from cancelledSpellName, "has been", "cancelled", "by" and cancellingSpellName,
		// with single spaces between them.
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), cancelledSpellName + " " + MBApplication.getStr(R.string.announceHasBeen) + " " + MBApplication.getStr(R.string.announceCancelled) + " " + MBApplication.getStr(R.string.announceBy) + " " + cancellingSpellName);
		return msg;
	}
	
	// player is silenced or otherwise unable to cast (does not consider insufficient MP)
	public static Message createCannotCastSoundEventMessage()
	{
		// Takes no arguments, so the spoken text is the cannot-cast resource string alone.
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createCannotCastSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), MBApplication.getStr(R.string.announceCannotCast));
		return msg;
	}
	
	public static Message createQueueFullSoundEventMessage()
	{
		// The queue-full announcement is a fixed resource string with no spell name.
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createQueueFullSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), MBApplication.getStr(R.string.announceQueueFull));
		return msg;
	}

	public static Message createNoLongerSilencedSoundEventMessage()
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createNoLongerSilencedSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), MBApplication.getStr(R.string.announceNoLongerSilenced));
		return msg;
	}

	public static Message createSpellReflectedSoundEventMessage(String spellName)
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createSpellReflectedSoundEventMessage");
		// Spell name, a space, then the reflected-spell announcement. The opponent variant below
		// uses a different resource string in the same position.
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), spellName + " " + MBApplication.getStr(R.string.announceReflectedSpell));
		return msg;
	}

	public static Message createOpponentReflectedSpellSoundEventMessage(String spellName)
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createOpponentReflectedSpellSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), spellName + " " + MBApplication.getStr(R.string.announceOpponentReflectedSpell));
		return msg;
	}

	public static Message createPlayerSilencedSoundEventMessage()
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createPlayerSilencedSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), MBApplication.getStr(R.string.announcePlayerSilenced));
		return msg;
	}

	// You have silenced your opponent 
	public static Message createPlayerHasSilencedSoundEventMessage()
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createPlayerHasSilencedSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), MBApplication.getStr(R.string.announcePlayerHasSilenced));
		return msg;
	}

	// KEEP - You have damaged opponent
	public static Message createDamageGivenSoundEventMessage(String spellName)
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createDamageGivenSoundEventMessage");
		// Spell name then the opponent-damaged announcement. The received-damage variants pair the
		// spell name with announceDamageReceived instead.
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), spellName + " " + MBApplication.getStr(R.string.announceOpponentDamaged));
		return msg;
	}	
	
	// KEEP - opponent has damaged you
	public static Message createOpponentDamageReceivedSoundEventMessage(String spellName)
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createOpponentDamageReceivedSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), spellName + " " + MBApplication.getStr(R.string.announceDamageReceived));
		return msg;
	}
	
	public static Message createOpponentShellSpellUsedDamageGivenSoundEventMessage()
	{
		// The spoken text is a fixed resource string with no spell name, like the other shell and
		// protect sound events that follow.
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createOpponentShellSpellUsedDamageGivenSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), MBApplication.getStr(R.string.announceOpponentShellSpellUsedDamageGiven));
		return msg;
	}

	public static Message createShellSpellUsedDamageReceivedSoundEventMessage()
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createShellSpellUsedDamageReceivedSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), MBApplication.getStr(R.string.announceShellSpellUsedDamageReceived));
		return msg;
	}
	
	public static Message createOpponentProtectSpellUsedSoundEventMessage()
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createOpponentProtectSpellUsedSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), MBApplication.getStr(R.string.announceOpponentProtectSpellUsed));
		return msg;
	}

	public static Message createOpponentShellSpellUsedSoundEventMessage()
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createOpponentShellSpellUsedSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), MBApplication.getStr(R.string.announceOpponentShellSpellUsed));
		return msg;
	}
	
	public static Message createProtectSpellUsedSoundEventMessage()
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createProtectSpellUsedSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), MBApplication.getStr(R.string.announceProtectSpellUsed));
		return msg;
	}

	public static Message createShellSpellUsedSoundEventMessage()
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createShellSpellUsedSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), MBApplication.getStr(R.string.announceShellSpellUsed));
		return msg;
	}

	public static Message createOpponentProtectSpellUsedDamageGivenSoundEventMessage()
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createOpponentProtectSpellUsedDamageGivenSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), MBApplication.getStr(R.string.announceOpponentProtectSpellUsedDamageGiven));
		return msg;
	}
	
	public static Message createProtectSpellUsedDamageReceivedSoundEventMessage()
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createProtectSpellUsedDamageReceivedSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), MBApplication.getStr(R.string.announceProtectSpellUsedDamageReceived));
		return msg;	}
	
	public static Message createLowMPAlertSoundEventMessage()
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createLowMPAlertSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), MBApplication.getStr(R.string.announceAlertLowMP));
		return msg;
	}

	public static Message createLowHPAlertSoundEventMessage()
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createLowHPAlertSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), MBApplication.getStr(R.string.announceAlertLowHP));
		return msg;	
	}

	public static Message createSpellMatchedSoundEventMessage()
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createSpellMatchedSoundEventMessage");
		// No spell name is spoken for a match. The not-matched variant below appends its
		// announcement after the spell name.
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), MBApplication.getStr(R.string.announceMatched));
		return msg;	
	}
	
	public static Message createSpellNotMatchedSoundEventMessage(String spellName)
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createSpellNotMatchedSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), spellName + " " + MBApplication.getStr(R.string.announceNotMatched));
		return msg;	
	}
	
	public static Message createInsufficientMagicSoundEventMessage()
	{
		Message msg = getBasicSoundEvent();
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createInsufficientMagicSoundEventMessage");
		// The type tag and the resource key are separate strings, and the key name is used exactly
		// as written.
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), MBApplication.getStr(R.string.announceInsufficentMagicPower));
		return msg;	
	}
	
	// used in match mode 
	public static Message createPlayerPostMatchHitTimerMessage (String spellName, int ref, int delay, int player, int opponent)
	{
		// Like createPlayerPostHitTimerMessage, it keeps the caller's ref instead of taking a new
		// one. It builds POST_MATCH_HIT_TIMER, a separate what value, so match-mode timers reach a
		// different case in the receiver.
		Message msg = Message.obtain(); 
		msg.getData().putString(MBApplication.getStr(R.string.keySpellName), spellName);
		msg.what = MessageType.POST_MATCH_HIT_TIMER.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageRef), ref); 
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), delay); 
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageSource), player);
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageTarget), opponent);
		return msg;		
	}
	
	/**
	 * A match response waits a fixed 1000 ms, the same fixed delay as a projectable post.
	 */
	public static Message createMatchResponsePostMessage(String name, int player, int opponent)
	{
		Message msg = Message.obtain(); 
		msg.what = MessageType.POST_MATCH_RESPONSE.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageRef), getNextRef()); 
		msg.getData().putString(MBApplication.getStr(R.string.keySpellName), name);
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), 1000); 
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageSource), player);
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageTarget), opponent);
		return msg; 
	}

	/**
	 * A challenge has no delay and is posted as soon as sendMessage runs.
	 */
	public static Message createMatchChallengePostMessage(String name, int player, int opponent)
	{
		Message msg = Message.obtain(); 
		msg.what = MessageType.POST_MATCH_CHALLENGE.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageRef), getNextRef()); 
		msg.getData().putString(MBApplication.getStr(R.string.keySpellName), name);
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), 0); 
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageSource), player);
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageTarget), opponent);
		return msg; 
	}
	
	/**
	 * Builds the same POST_MATCH_RESPONSE as createMatchResponsePostMessage, but with a zero
	 * delay, so the response is handled at once instead of after 1000 ms. It does not use
	 * PROCESS_NEXT_PLAYER_SPELL.
	 */
	public static Message processNextPlayerSpellAsMatchResponse(String name, int player, int opponent)
	{
		Message msg = Message.obtain(); 
		msg.what = MessageType.POST_MATCH_RESPONSE.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageRef), getNextRef()); 
		msg.getData().putString(MBApplication.getStr(R.string.keySpellName), name);
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), 0); 
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageSource), player);
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageTarget), opponent);
		return msg; 
	}
	
	/**
	 * Sets only what. No reference or delay is stored, so both read back as 0 and sendMessage
	 * delivers it immediately.
	 */
	public static Message createRecognitionServiceReady()
	{
		Message msg = Message.obtain(); 
		msg.what = MessageType.GESTURE_RECOGNITION_SERVICE_READY.ordinal();
		return msg;
	}
	
	/**
	 * Stores a delay but no reference, so getMessageRef on this message returns 0.
	 */
	static public Message createProcessNextPlayerSpellMessage(int delay)
	{
		Message msg = Message.obtain();
		msg.what = MessageType.PROCESS_NEXT_PLAYER_SPELL.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), delay);
		return msg; 
		
	}
	
	static public Message createProcessNextOpponentSpellMessage(int delay)
	{
		Message msg = Message.obtain();
		msg.what = MessageType.PROCESS_NEXT_OPPONENT_SPELL.ordinal();
		msg.getData().putInt(MBApplication.getStr(R.string.keyMessageDelay), delay);
		return msg; 
	}
	
	// KEEP - player has damaged you  - why do we need a player damage received message
	public static Message createPlayerDamageReceivedSoundEventMessage(String spellName)
	{
		
		Message msg = getBasicSoundEvent();
		// Uses the same type tag and spoken text as createOpponentDamageReceivedSoundEventMessage,
		// so a receiver cannot tell the two apart.
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageType), "createOpponentDamageReceivedSoundEventMessage");
		msg.getData().putString(MBApplication.getStr(R.string.keyMessageTextToSpeak), spellName + " " + MBApplication.getStr(R.string.announceDamageReceived));
		return msg;
	}
					
		
	/**
	 * Local flashes go through this class's sendMessage, which posts them at once because
	 * createFlashMessage stores a zero delay. Remote flashes carry the text, duration and colour
	 * in a FlashNetworkMessage.
	 */
	public static void SendFlashText(Handler dest, int destCode, int sourceCode, String flashText, int duration, int colour)
	{
		if (destCode == sourceCode)
		{
			// true regardless of whether in ad-hoc mode or not 
			Message m = MessageFactory.createFlashMessage(flashText, duration,colour);
			sendMessage(dest, m);
			
		}
		else
		{
			// Unlike SendAudioMessage, this branch does not check Network.needToSendNetworkMessage
			// before sending to the remote device.
			Network.sendMessageToRemoteDevice(new FlashNetworkMessage(flashText, duration,colour));	
		}
	}
	
	/**
	 * When the codes match, the device vibrates only if the vibrate-on-damage setting allows it.
	 * When they differ, a VIBRATE command is sent to the remote device, and this side checks no
	 * setting before sending.
	 */
	public static  void SendVibrateRequest(Handler dest, int destCode, int sourceCode)	
	{
		if (destCode == sourceCode)
		{
			if (MBApplication.vibrateOnDamageReceived())
			{
				// true regardless of whether in ad-hoc mode or not 
				MBApplication.vibrate();	
			}
		}
		else
		{
			if (DEBUG)
			{
				Log.d(TAG, "asking remote to vibrate");
			}
			// Only the command code is sent, so any decision on whether to vibrate is left to the
			// receiving side.
			Network.sendMessageToRemoteDevice(new CommandNetworkMessage(Xact.VIBRATE));	

		}
	}
		
}
