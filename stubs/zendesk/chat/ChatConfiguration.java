// Stand-in for Zendesk Chat's zendesk.chat.ChatConfiguration (Zendesk Chat can't be had here): the
// chat settings (pre-chat form, agent availability, offline form) handed to the messaging screen.
package zendesk.chat;

import zendesk.configurations.Configuration;

/**
 * The settings go into private fields that nothing reads, so in this stub they change nothing,
 * unlike the Zendesk Chat SDK, where they decide whether the pre-chat form, agent availability and
 * offline form are shown.
 */
public class ChatConfiguration implements Configuration {
    private final boolean preChatFormEnabled;
    private final boolean agentAvailabilityEnabled;
    private final boolean offlineFormEnabled;
    private final PreChatFormFieldStatus nameFieldStatus;
    private final PreChatFormFieldStatus emailFieldStatus;
    private final PreChatFormFieldStatus phoneFieldStatus;
    private final PreChatFormFieldStatus departmentFieldStatus;

    private ChatConfiguration(Builder builder) {
        preChatFormEnabled = builder.preChatFormEnabled;
        agentAvailabilityEnabled = builder.agentAvailabilityEnabled;
        offlineFormEnabled = builder.offlineFormEnabled;
        nameFieldStatus = builder.nameFieldStatus;
        emailFieldStatus = builder.emailFieldStatus;
        phoneFieldStatus = builder.phoneFieldStatus;
        departmentFieldStatus = builder.departmentFieldStatus;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean preChatFormEnabled = true;
        private boolean agentAvailabilityEnabled = true;
        private boolean offlineFormEnabled = true;
        private PreChatFormFieldStatus nameFieldStatus = PreChatFormFieldStatus.OPTIONAL;
        private PreChatFormFieldStatus emailFieldStatus = PreChatFormFieldStatus.OPTIONAL;
        private PreChatFormFieldStatus phoneFieldStatus = PreChatFormFieldStatus.OPTIONAL;
        private PreChatFormFieldStatus departmentFieldStatus = PreChatFormFieldStatus.OPTIONAL;

        public Builder withPreChatFormEnabled(boolean enabled) {
            preChatFormEnabled = enabled;
            return this;
        }

        public Builder withAgentAvailabilityEnabled(boolean enabled) {
            agentAvailabilityEnabled = enabled;
            return this;
        }

        public Builder withOfflineFormEnabled(boolean enabled) {
            offlineFormEnabled = enabled;
            return this;
        }

        public Builder withNameFieldStatus(PreChatFormFieldStatus status) {
            nameFieldStatus = status;
            return this;
        }

        public Builder withEmailFieldStatus(PreChatFormFieldStatus status) {
            emailFieldStatus = status;
            return this;
        }

        public Builder withPhoneFieldStatus(PreChatFormFieldStatus status) {
            phoneFieldStatus = status;
            return this;
        }

        public Builder withDepartmentFieldStatus(PreChatFormFieldStatus status) {
            departmentFieldStatus = status;
            return this;
        }

        public ChatConfiguration build() {
            return new ChatConfiguration(this);
        }
    }
}
