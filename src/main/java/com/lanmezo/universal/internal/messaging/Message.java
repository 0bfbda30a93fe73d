/*
 * Models a chat message, either incoming, which carries a read flag, or outgoing. The base
 * constructor is private, so the two nested subclasses are the only kinds. Instances are created
 * only through the nested builders, which stamp a creation time and fill in uid and content.
 */
package com.lanmezo.universal.internal.messaging;

public abstract class Message {

    protected final long timestamp;

    protected final String content;
    protected final String uid;

    private Message(long timestamp, String uid, String content) {
        this.timestamp = timestamp;
        this.uid = uid;
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUid() {
        return uid;
    }

    public String getContent() {
        return content;
    }

    public static Builder.IncomingBuilder incomingBuilder() {
        return new Builder.IncomingBuilder();
    }

    public static Builder.OutgoingBuilder outgoingBuilder() {
        return new Builder.OutgoingBuilder();
    }

    public static final class Outgoing extends Message {
        private boolean read;

        private Outgoing(long timestamp, String uid, String content) {
            super(timestamp, uid, content);
        }

        public void setRead(boolean isRead) {
            // Read state is not tracked for outgoing messages
        }
    }

    public static final class Incoming extends Message {
        /**
         * Mutable after construction; the messages dialog sets it to true when it receives an
         * incoming message.
         */
        private boolean read = false;

        private Incoming(long timestamp, String uid, String content) {
            super(timestamp, uid, content);
        }

        public boolean isRead() {
            return read;
        }

        public void setRead(boolean isRead) {
            this.read = isRead;
        }

        @Override
        public String toString() {
            // Includes the full message content in the output.
            return "Incoming{" +
                    "timestamp=" + timestamp +
                    ", content='" + content + '\'' +
                    ", uid='" + uid + '\'' +
                    ", read=" + read +
                    '}';
        }
    }

    public static abstract class Builder {
        /**
         * Captured when the builder is created, not when build runs, so two builds from one
         * builder share the same timestamp.
         */
        protected long timestamp = System.currentTimeMillis();

        protected String content;
        protected String uid;

        /**
         * Returns the base Builder type. The withContent and withUid variants in the subclasses
         * keep the concrete type, so a chain can still end in a typed build().
         */
        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        public static final class IncomingBuilder extends Builder {

            private boolean read = false;

            public IncomingBuilder withContent(String content) {
                super.setContent(content);
                return this;
            }

            public IncomingBuilder withUid(String uid) {
                super.setUid(uid);
                return this;
            }

            /**
             * The builder offers no way to change read, so every built incoming message starts
             * unread.
             */
            public Incoming build() {
                Incoming incoming = new Incoming(timestamp, uid, content);
                incoming.setRead(read);
                return incoming;
            }
        }

        public static final class OutgoingBuilder extends Builder {

            private boolean read;

            public OutgoingBuilder withContent(String content) {
                super.setContent(content);
                return this;
            }

            public OutgoingBuilder withUid(String uid) {
                super.setUid(uid);
                return this;
            }

            public Outgoing build() {
                Outgoing outgoing = new Outgoing(timestamp, uid, content);
                outgoing.read = read;
                return outgoing;
            }
        }
    }
}
