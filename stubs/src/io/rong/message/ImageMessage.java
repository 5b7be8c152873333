// Replaces RongCloud's ImageMessage: the content type of a chat message that carries an image.
// The app only tells the types apart (the conversation list shows a label for it).
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public class ImageMessage extends MessageContent {
}
