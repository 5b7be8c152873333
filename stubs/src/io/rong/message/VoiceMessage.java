// Replaces RongCloud's VoiceMessage: the content type of a chat message that carries a voice recording.
// The app only tells the types apart (the conversation list shows a label for it).
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class VoiceMessage extends MessageContent {
}
