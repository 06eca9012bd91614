package example;

import com.renritor.data.transfer.slack.SlackScope;
import com.renritor.data.transfer.slack.profile.SlackOAuthProfile;
import com.renritor.data.transfer.slack.profile.SlackProfile;
import com.renritor.data.transfer.slack.profile.SlackProfileManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;

/**
 * Does the host's part for each job of the plug-in, from the command line. The first argument
 * names the command; README lists them.
 */
public final class DataTransferExample {
    private DataTransferExample() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: DataTransferExample COMMAND [ARGS...] (see README)");
            System.exit(2);
        }
        try {
            run(args[0], Arrays.copyOfRange(args, 1, args.length));
        } catch (DBException e) {
            Throwable cause = e.getCause();
            System.err.println("Error: " + e.getMessage() + (cause == null ? "" : " (caused by: " + cause + ")"));
            System.exit(1);
        }
    }

    private static void run(String command, String[] args) throws Exception {
        switch (command) {
            case "slack-profile-add-oauth" -> slackProfileAddOAuth(args);
            case "slack-authorize" -> slackAuthorize(args);
            case "slack-check" -> slackCheck(args);
            default -> {
                System.err.println("Unknown command: " + command);
                System.exit(2);
            }
        }
    }

    // The existing profiles with their secrets, as the host's preference page holds them to save.
    private static List<SlackProfile> slackProfilesWithSecrets() throws DBException {
        List<SlackProfile> profiles = SlackProfileManager.getInstance().getProfiles();
        for (SlackProfile profile : profiles) {
            profile.resolveSecrets();
        }
        return profiles;
    }

    private static void slackProfileAddOAuth(String[] args) throws DBException {
        if (args.length < 8) {
            throw new DBException("Usage: slack-profile-add-oauth ID NAME CLIENT_ID CLIENT_SECRET PORT ENDPOINT user|bot SCOPE...");
        }
        Set<SlackScope> scopes = new HashSet<>();
        for (String scope : Arrays.copyOfRange(args, 7, args.length)) {
            if (SlackScope.fromScope(scope) == null) {
                throw new DBException("Unknown Slack scope: " + scope);
            }
            scopes.add(SlackScope.fromScope(scope));
        }
        var parameters = new SlackOAuthProfile.AuthorizationParameters(args[5], Integer.parseInt(args[4]),
            SlackOAuthProfile.AuthorizationParameters.ScopeType.valueOf(args[6].toUpperCase(Locale.ROOT)), scopes);
        List<SlackProfile> profiles = new ArrayList<>(slackProfilesWithSecrets());
        profiles.removeIf(profile -> profile.getId().equals(args[0]));
        profiles.add(new SlackOAuthProfile(args[0], args[1], args[2], args[3], parameters, null));
        SlackProfileManager.getInstance().setProfiles(profiles);
        System.out.println("Slack OAuth profile " + args[0] + " saved");
    }

    private static void slackAuthorize(String[] args) throws DBException {
        if (args.length > 1 && args[1].equals("--distributed")) {
            System.setProperty("dt.distributed", "true");
        }
        List<SlackProfile> profiles = slackProfilesWithSecrets();
        SlackOAuthProfile profile = profiles.stream()
            .filter(candidate -> candidate.getId().equals(args[0]) && candidate instanceof SlackOAuthProfile)
            .map(SlackOAuthProfile.class::cast)
            .findFirst()
            .orElseThrow(() -> new DBException("No Slack OAuth profile " + args[0]));
        profile.authorize(new VoidProgressMonitor());
        SlackProfileManager.getInstance().setProfiles(profiles);
        System.out.println("Authorized " + profile.getName() + ", tokens saved (expire at " + profile.getTokens().expiresAt() + ")");
    }

    private static void slackCheck(String[] args) throws DBException {
        SlackProfile profile = SlackProfileManager.getInstance().getProfile(args[0]);
        if (profile == null) {
            throw new DBException("No Slack profile " + args[0]);
        }
        profile.refreshState(new VoidProgressMonitor());
        System.out.println(profile.getName() + ": scopes " + profile.getCapabilities().stream().map(SlackScope::getScope).sorted().toList());
    }
}
