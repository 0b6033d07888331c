package com.cyrevo.faceid;

/** Application-specific resources */
public final class R {

    public static final class color {

        public static int livenessV5HomeBackgroundColor1;
        public static int livenessV5HomeBackgroundColor2;
        public static int livenessV5HomeFailedRemindTextColor;
        public static int livenessV5HomeNormalRemindTextColor;
        public static int livenessV5HomeActionTimeTextColor;
        public static int livenessV5HomeActionHatColor;
        public static int livenessV5HomeProcessBarColor;
        public static int livenessV5ExitLeftPromptColor;
        public static int livenessV5ExitRightPromptColor;
        public static int livenessV5HomeAgreementpageBottomButtonBeforeClickColor;
        public static int livenessV5HomeAgreementpageBottomButtonAfterClickColor;
        public static int livenessV5HomeCustomPromptBackgroundColor;
        public static int livenessV5HomeCustomPromptTextColor;
        public static int livenessV5HomeDeviceVerticalRemindColor;

        public static int livenessCustomPromptColor;

        private color() {
        }
    }

    public static final class drawable {

        public static int liveness_home_close;
        public static int liveness_home_close_white;
        public static int liveness_home_back_highlight;
        public static int liveness_home_back_normal;
        public static int liveness_home_agreement;
        public static int liveness_agreement_selected;
        public static int liveness_agreement_noselected;
        public static int liveness_agreement_close_pressed;
        public static int liveness_agreement_close_normal;
        public static int liveness_action_normal;
        public static int liveness_action_success_icon;
        public static int liveness_action_left;
        public static int liveness_action_right;
        public static int liveness_action_down;
        public static int liveness_action_shake_tips_icon;
        public static int liveness_action_nod_tips_icon;
        public static int liveness_action_eye_close;
        public static int liveness_action_mouth_close;
        public static int liveness_action_mouth_open;
        public static int liveness_logo_icon;
        public static int liveness_home_vertical_remind;

        private drawable() {
        }
    }

    public static final class string {

        public static int livenessHomeScrnAuthorizedRejectButtonText;
        public static int livenessHomeScrnAuthorizedRejectText;
        public static int livenessV5HomeAgreementpageBottomButtonText;
        public static int livenessV5HomeAgreementpageBottomTitleText;
        public static int livenessV5HomeAgreementpageTopTitleText;
        public static int livenessV5HomePromptShakeHeadText;
        public static int livenessV5HomePromptNodText;
        public static int livenessV5HomePromptBlinkText;
        public static int livenessV5HomePromptBrighterText;
        public static int livenessV5HomePromptDarkerText;
        public static int livenessV5HomePromptCloserText;
        public static int livenessV5HomePromptFurtherText;
        public static int livenessV5HomePromptFrontalFaceInBoundingBoxText;
        public static int livenessV5HomePromptVerticalText;
        public static int livenessV5HomePromptNoBacklightingText;
        public static int livenessV5ExitTitlePromptText0;
        public static int livenessV5ExitTitlePromptText;
        public static int livenessV5ExitTitlePromptRightPoseText;
        public static int livenessV5HomePromptText;
        public static int livenessV5HomePromptFrontalFaceText;
        public static int livenessV5HomePromptTooBrightText;
        public static int livenessV5HomePromptEnvBrighterText;
        public static int livenessV5HomePromptEnvDarkerText;
        public static int livenessV5HomePromptFaceEreaText;
        public static int livenessV5HomePromptNoEyesOcclusionText;
        public static int livenessV5HomePromptNoMouthOcclusionText;
        public static int livenessV5HomePromptWaitText;
        public static int livenessV5HomePromptOpenMouthText;
        public static int livenessV5HomeAgreementText;
        public static int livenessV5HomeCreditText;
        public static int livenessV5HomeCameraParameterText;
        public static int livenessV5HomeDynamicActionPromptText;
        public static int livenessV5HomeDynamicFlashPromptText;
        public static int livenessV5HomeDynamicBlinkText;
        public static int livenessV5HomeDynamicShakeHeadText;
        public static int livenessV5HomeDynamicOpenMouthText;
        public static int livenessV5HomeDynamicNodText;
        public static int livenessV5HomePromptStayStillText;
        public static int livenessV5HomePromptMultiplayerText;
        public static int livenessV5HomeExitPopupwindowCancelText;
        public static int livenessV5HomeExitPopupwindowSureText;

        private string() {
        }
    }

    public static final class raw {

        public static int liveness_well_done;
        public static int liveness_shakehead;
        public static int liveness_nod;
        public static int liveness_mouth_open;
        public static int liveness_blink;
        public static int liveness_action_confirm;

        private raw() {
        }
    }
    /** private Constructor */
    private R() {
    }
}
