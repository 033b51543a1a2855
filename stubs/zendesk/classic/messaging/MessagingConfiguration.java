// Stand-in for Zendesk's zendesk.classic.messaging.MessagingConfiguration (the Zendesk SDKs can't be had
// here): the engines, bot label and bot avatar of the messaging screen, and its builder, which opens
// the screen.
package zendesk.classic.messaging;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import zendesk.configurations.Configuration;

/**
 * Holds a snapshot of the builder's engines, bot label and avatar resource, copied into
 * unmodifiable lists. The builder's show stores it in a static field of the activity before
 * starting it, so the screen reads whatever the latest show call set.
 */
public class MessagingConfiguration implements Configuration {
    private final List<Engine> engines;
    private final String botLabel;
    private final int botAvatarDrawable;
    private final List<Configuration> configurations;

    private MessagingConfiguration(Builder builder, List<Configuration> configurations) {
        engines = Collections.unmodifiableList(new ArrayList<>(builder.engines));
        botLabel = builder.botLabel;
        botAvatarDrawable = builder.botAvatarDrawable;
        this.configurations = Collections.unmodifiableList(new ArrayList<>(configurations));
    }

    List<Engine> getEngines() {
        return engines;
    }

    String getBotLabel() {
        return botLabel;
    }

    int getBotAvatarDrawable() {
        return botAvatarDrawable;
    }

    public static class Builder {
        private final List<Engine> engines = new ArrayList<>();
        private String botLabel = "Answer Bot";
        private int botAvatarDrawable;

        Builder() {
        }

        public Builder withEngines(Engine... engines) {
            this.engines.clear();
            this.engines.addAll(Arrays.asList(engines));
            return this;
        }

        public Builder withBotLabelString(String botLabel) {
            this.botLabel = botLabel;
            return this;
        }

        public Builder withBotAvatarDrawable(int drawableRes) {
            botAvatarDrawable = drawableRes;
            return this;
        }

        /** Opens the messaging screen with these settings and the given configurations. */
        public void show(Context context, Configuration... configurations) {
            MessagingActivity.configuration = new MessagingConfiguration(this, Arrays.asList(configurations));
            context.startActivity(new Intent(context, MessagingActivity.class));
        }
    }
}
