// Stand-in for Zendesk's zendesk.classic.messaging.MessagingActivity (the Zendesk SDKs and the chat
// servers can't be had here): a plain chat screen with the bot's avatar and label as its title, the
// conversation so far, a text field with a send button and an end button. Sent messages are shown
// here and handed to the configured engines; nothing goes to any server.
package zendesk.classic.messaging;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

/**
 * Builds a chat screen in code from the static configuration set by the builder's show: the bot
 * label as title, an optional avatar, a scrolling transcript and a composer. Sent text is only
 * appended to the local transcript and passed to each engine, no replies are ever displayed, and
 * nothing reaches a server.
 */
public class MessagingActivity extends Activity {

    /** Settings of the screen being opened; set by {@link MessagingConfiguration.Builder#show}. */
    static volatile MessagingConfiguration configuration;

    private List<Engine> engines = Collections.emptyList();
    private TextView transcript;
    private EditText input;

    public static MessagingConfiguration.Builder builder() {
        return new MessagingConfiguration.Builder();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessagingConfiguration config = configuration;
        String label = config != null ? config.getBotLabel() : "Chat";
        if (config != null) {
            engines = config.getEngines();
        }
        setTitle(label);

        int pad = dp(8);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        if (config != null && config.getBotAvatarDrawable() != 0) {
            ImageView avatar = new ImageView(this);
            avatar.setImageResource(config.getBotAvatarDrawable());
            header.addView(avatar, new LinearLayout.LayoutParams(dp(40), dp(40)));
        }
        TextView title = new TextView(this);
        title.setText(label);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setPadding(pad, 0, pad, 0);
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button end = new Button(this);
        end.setText("End chat");
        end.setOnClickListener(v -> endConversation());
        header.addView(end);
        root.addView(header);

        ScrollView scroll = new ScrollView(this);
        transcript = new TextView(this);
        transcript.setPadding(0, pad, 0, pad);
        scroll.addView(transcript);
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout composer = new LinearLayout(this);
        composer.setOrientation(LinearLayout.HORIZONTAL);
        input = new EditText(this);
        input.setHint("Type a message");
        composer.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(v -> sendMessage());
        composer.addView(send);
        root.addView(composer);

        setContentView(root);
    }

    private void sendMessage() {
        String text = input.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        input.setText("");
        transcript.append((transcript.length() == 0 ? "" : "\n") + text);
        for (Engine engine : engines) {
            engine.onMessageSent(text);
        }
    }

    private void endConversation() {
        for (Engine engine : engines) {
            engine.onConversationEnded();
        }
        finish();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
