/*
 * Correction strings tied to a post, a room and a message.
 */
package com.velvonia.app.mgf.data;

import java.util.List;

public class ChatCorrection {

    public Long id;

    public Long postId;
    public String roomId;
    public String messageId;
    public List<String> corrections;

}
