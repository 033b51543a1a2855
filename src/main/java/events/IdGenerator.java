package events;

import java.util.UUID;

/**
 * DEFAULT returns a new random UUID string in the usual 36-character form on each call.
 */
public interface IdGenerator {
    public static final IdGenerator DEFAULT = new IdGenerator() {
        @Override
        public String generate() {
            return UUID.randomUUID().toString();
        }
    };

    public String generate();
}
