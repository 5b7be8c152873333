// Replaces RongCloud's RichContentMessage: the content type of a chat message that carries a rich (title, text and picture) card.
// The app only tells the types apart (the conversation list shows a label for it).
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class RichContentMessage extends MessageContent {
}
