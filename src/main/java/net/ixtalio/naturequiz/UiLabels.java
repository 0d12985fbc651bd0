/*
 * Holds the screen-facing strings: softkey labels, main menu and help entries, the about text, and
 * parallel tables that describe each setting's choices, codes and default.
 */
package net.ixtalio.naturequiz;

/**
 * Shared user-visible labels and texts.
 */
public class UiLabels {
    public static String labelSelect = "Select";
    public static String labelMainMenu = "Main Menu";
    public static String labelBack = "Back";
    public static String labelOk = "OK";
    public static String labelYes = "Yes";
    public static String labelNo = "No";
    public static String labelExit = "Exit";
    public static String labelContinue = "Continue";
    public static String labelChange = "Change";
    public static String labelPause = "Pause";
    public static String labelSave = "Save";
    public static String labelCancel = "Cancel";
    public static String labelOptions = "Options";
    public static String labelResetProgress = "Reset Progress";
    public static String labelNextQuestion = "Next Question";
    public static String labelNextRound = "Next Round";

    public static final String[] menuItems = {"New Game", "Resume Game", "Quiz Progress", "Settings", "Help", "About", "GMG", "Exit"};

    /**
     * Built once when the class initialises, so it captures GameApp.version at that moment.
     */
    public static final String aboutText = "The Ultimate Nature Quiz" + "\n\n" + "Quizmaker Ltd." + "\n" + "Version " + GameApp.version + "\n\n" + "For more information visit www.quizmaker.example or contact us on support@quizmaker.example";

    public static final String[] settingNames = {"Sound", "Countdown Timer", "Show Answers"};
    /**
     * Indexed first by setting, in settingNames order, then by choice. Each code in
     * settingValueCodes sits at the same position as its label here, so Sound choice 2 is "On
     * (med)" with code 50.
     */
    public static final String[][] settingValueNames = {{"Off", "On (low)", "On (med)", "On (loud)"}, {"Off", "On"}, {"Off", "On"}};
    public static final int[][] settingValueCodes = {{0, 30, 50, 70}, {0, 1}, {0, 1}};
    /**
     * These are choice indices, not codes: Sound defaults to index 2 (code 50), Countdown Timer to
     * Off and Show Answers to On.
     */
    public static final int[] settingDefaults = {2, 0, 1};

    public static final String[] helpTopics = {"Getting Started", "Quiz Progress", "Settings"};
}
