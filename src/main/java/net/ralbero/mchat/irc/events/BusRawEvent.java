/*
 * Turns selected numeric server replies into info lines in the conversation archive. dispatch
 * switches on the reply code and pulls the target and text out of the raw line by splitting on
 * single spaces. It hands them to showEvent wrapped in a GenericEvent. Codes without a case
 * produce nothing.
 */
package net.ralbero.mchat.irc.events;

import net.ralbero.mchat.R;
import net.ralbero.mchat.irc.Client;
import net.ralbero.mchat.irc.ConversationArchive;
import net.ralbero.mchat.irc.events.interfaces.IQueueableEvent;
import net.ralbero.mchat.irc.message.Message;
import net.ralbero.mchat.mChatApplication;

import org.pircbotx.Colors;
import org.pircbotx.hooks.events.ServerResponseEvent;

/*
 * handling of RPL/ERR server responses
 */
public class BusRawEvent implements IQueueableEvent {
	private ServerResponseEvent response;
	private long time;
	
	public BusRawEvent(ServerResponseEvent response, long time) {
		this.response = response;
		this.time = time;
	}
	
	private void handleErroneousNick() {
		//nothing to do here
	}
	
	/**
	 * Reads only the GenericEvent's fields and adds them with the given type, instead of calling
	 * its dispatch, which always uses INFO.
	 */
	private void showEvent(GenericEvent event, Message.TYPE_MESSAGE type) {
		ConversationArchive.getInstance().addInfoMessage("INFO", event.getSource(), event.getText(), event.getTime(), type);
	}
	
	private void showNoSuchNick() {
		// Index 1 of the parsed response names the conversation for the no-such-nick line.
		String channel = (String) getResponse().getParsedResponse().get(1);
		String msg = mChatApplication.getStringOrEmpty(R.string.no_such_nick);

		ConversationArchive.getInstance().addInfoMessage("INFO", channel, msg, getTime(), Message.TYPE_MESSAGE.INFO);
	}
	
	private void handleNoSuchNick() {
		showNoSuchNick();
	}
	
	
	@Override
	public void dispatch() {
		
		String msg = getResponse().getRawLine();
		int code = getResponse().getCode();
		
		switch(code) {
		case 1:
			//let us know we connected
			String channel = Client.getInstance().getMainChannel();
			String m = mChatApplication.getStringOrEmpty(R.string.connected_event);
			long t = getTime();
			showEvent(new GenericEvent(channel, m, t), Message.TYPE_MESSAGE.INFO);
			break;
			
		case 401:
			handleNoSuchNick();
			break;
			
			//ERR_LINKCHANNEL
		case 470:
			// Token indexes count from 0; for a line "a b c d e" the target is "d" and the
			// formatted value is "e", the text after the last space.
			String nick = msg.split(" ")[3];
			m = String.format(mChatApplication.getStringOrEmpty(R.string.too_many_channels), msg.substring(msg.lastIndexOf(" ")+1));
			t = getTime();
			showEvent(new GenericEvent(nick, m, t), Message.TYPE_MESSAGE.INFO);
			break;
		
			
		//ERR_ERRONEUSNICKNAME
		case 432:
			handleErroneousNick();
			break;
			
		case 290:
		case 292:
			// The first token with its first character dropped names the conversation, e.g. ":x"
			// becomes "x"; the whole raw line is shown.
			channel = msg.split(" ")[0].substring(1);
			t = getTime();
			
			showEvent(new GenericEvent(channel, msg, t), Message.TYPE_MESSAGE.INFO);
			break;
		case 301:
			nick = msg.split(" ")[3];
			// Takes the text from one character past the first occurrence of token 4; for "s 301
			// me bob :gone out" token 4 is ":gone", so the away text is "gone out".
			m = Colors.removeFormattingAndColors(msg.substring(msg.indexOf(msg.split(" ")[4])+1));
			t = getTime();
			showEvent(new GenericEvent(nick, m, t), Message.TYPE_MESSAGE.AWAY);
			break;
		case 314:
			nick = msg.split(" ")[3];
			String user = msg.split(" ")[4];
			String host = msg.split(" ")[5];
			// Shows nick!user@host followed by the remainder after the eighth token, with colour
			// codes handled by Colors.removeFormattingAndColors.
			m = Colors.removeFormattingAndColors(msg.substring(msg.indexOf(msg.split(" ")[7])+1));
			channel = Client.getInstance().getMainChannel();
			m = nick + "!" + user + "@" + host + " " + m;
			t = getTime();
			showEvent(new GenericEvent(channel, m, t), Message.TYPE_MESSAGE.WHOWAS);
			break;
		case 475:
			channel = Client.getInstance().getMainChannel();
			m = String.format(mChatApplication.getStringOrEmpty(R.string.cant_join_channel_boogie), msg.split(" ")[3]);
			t = getTime();
			showEvent(new GenericEvent(channel, m, t), Message.TYPE_MESSAGE.INFO);
			break;
		case 474:
			channel = msg.split(" ")[3];
			m = mChatApplication.getStringOrEmpty(R.string.banned_channel);
			t = getTime();
			showEvent(new GenericEvent(channel, m, t), Message.TYPE_MESSAGE.INFO);
			break;
		}
	}
	
	public ServerResponseEvent getResponse() {
		return response;
	}

	public long getTime() {
		return time;
	}

}
