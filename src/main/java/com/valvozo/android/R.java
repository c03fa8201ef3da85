package com.valvozo.android;

public final class R {

    public static final class anim {
        public static final int color_tv_shake = 2130968576;
    }

    public static final class attr {
        public static final int oval = 2130771979;
        public static final int small = 2130771971;
    }

    public static final class color {
        public static final int color_tv_black = 2131230720;
        public static final int color_tv_black_overlay = 2131230721;
        public static final int color_tv_btn_dark_red = 2131230722;
        public static final int color_tv_btn_green = 2131230723;
        public static final int color_tv_btn_red = 2131230724;
        public static final int color_tv_content_discovery_text_primary = 2131230725;
        public static final int color_tv_content_recommendation_grey = 2131230726;
        public static final int color_tv_dark_gray = 2131230727;
        public static final int color_tv_discovery_center_card_white = 2131230728;
        public static final int color_tv_discovery_center_white = 2131230729;
        public static final int color_tv_engagement_form_btn_blue = 2131230730;
        public static final int color_tv_google_play = 2131230731;
        public static final int color_tv_light_gray = 2131230732;
        public static final int color_tv_progress_background = 2131230733;
        public static final int color_tv_purple = 2131230734;
        public static final int color_tv_ripple = 2131230735;
        public static final int color_tv_shadow_layer = 2131230736;
        public static final int color_tv_transparent = 2131230737;
        public static final int color_tv_transparent_white = 2131230738;
        public static final int color_tv_units_center_text_primary = 2131230739;
        public static final int color_tv_white = 2131230740;
    }

    public static final class dimen {
        public static final int color_tv_big_progress_padding = 2131296256;
        public static final int color_tv_engagement_timer_margin = 2131296257;
        public static final int color_tv_indicator_circle_padding_normal = 2131296258;
        public static final int color_tv_indicator_circle_padding_selected = 2131296259;
        public static final int color_tv_indicator_size = 2131296260;
        public static final int color_tv_interstitial_default_text_size = 2131296261;
        public static final int color_tv_small_progress_padding = 2131296262;
        public static final int play_button_right_margin = 2131296266;
    }

    public static final class drawable {
        public static final int color_tv_button_circle_discovery_center = 2130837505;
        public static final int color_tv_button_content_favourite_normal = 2130837506;
        public static final int color_tv_button_content_genre_normal = 2130837507;
        public static final int color_tv_button_green = 2130837508;
        public static final int color_tv_button_green_interstitial = 2130837509;
        public static final int color_tv_button_green_normal = 2130837510;
        public static final int color_tv_button_green_normal_interstitial = 2130837511;
        public static final int color_tv_button_white_interstitial = 2130837512;
        public static final int color_tv_button_white_normal = 2130837513;
        public static final int color_tv_button_white_normal_interstitial = 2130837514;
        public static final int color_tv_confirm_icon = 2130837515;
        public static final int color_tv_content_recommendation_ripple = 2130837516;
        public static final int color_tv_engagement_counter = 2130837517;
        public static final int color_tv_engagement_counter_background = 2130837518;
        public static final int color_tv_icon_amazon = 2130837519;
        public static final int color_tv_icon_clock_white = 2130837520;
        public static final int color_tv_icon_close_engagement = 2130837521;
        public static final int color_tv_icon_close_grid_center = 2130837522;
        public static final int color_tv_icon_close_interstitial = 2130837523;
        public static final int color_tv_icon_favourite_white = 2130837524;
        public static final int color_tv_icon_google_play = 2130837525;
        public static final int color_tv_icon_mail = 2130837526;
        public static final int color_tv_icon_mic = 2130837527;
        public static final int color_tv_icon_phone = 2130837528;
        public static final int color_tv_icon_play_black = 2130837529;
        public static final int color_tv_icon_ratings_white = 2130837530;
        public static final int color_tv_icon_review_white = 2130837531;
        public static final int color_tv_icon_sms = 2130837532;
        public static final int color_tv_icon_views_white = 2130837533;
        public static final int color_tv_icon_watch_now = 2130837534;
        public static final int color_tv_image_favorite = 2130837535;
        public static final int color_tv_indicator_circle = 2130837536;
        public static final int color_tv_powered_by = 2130837537;
        public static final int color_tv_progress_background = 2130837538;
        public static final int color_tv_ripple = 2130837539;
        public static final int color_tv_rounded_button = 2130837540;
        public static final int color_tv_small_counter = 2130837541;
        public static final int color_tv_small_counter_background = 2130837542;
    }

    public static final class id {
        public static final int autoCloseTimer = 2131361847;
        public static final int btnAction = 2131361840;
        public static final int btnFindOutMore = 2131361833;
        public static final int btnInstallNow = 2131361858;
        public static final int btnRecognizeSpeech = 2131361832;
        public static final int btnThankYou = 2131361879;
        public static final int card = 2131361812;
        public static final int cardContent = 2131361816;
        public static final int closeScreenFragment = 2131361886;
        public static final int ctlAutoPlayTimer = 2131361863;
        public static final int etEmail = 2131361834;
        public static final int etPhoneNumber = 2131361835;
        public static final int ivActionIcon = 2131361803;
        public static final int ivAppIcon = 2131361817;
        public static final int ivAppLogo = 2131361864;
        public static final int ivBackground = 2131361815;
        public static final int ivBlurredScreenshot = 2131361884;
        public static final int ivClock = 2131361866;
        public static final int ivClose = 2131361810;
        public static final int ivCloseButton = 2131361859;
        public static final int ivConfirm = 2131361877;
        public static final int ivFavoriteImage = 2131361845;
        public static final int ivFavouriteIcon = 2131361874;
        public static final int ivFeaturedAd = 2131361839;
        public static final int ivFullscreen = 2131361846;
        public static final int ivRatingStar = 2131361821;
        public static final int ivReplayLogo = 2131361836;
        public static final int ivReviewIcon = 2131361824;
        public static final int ivScreenshot = 2131361813;
        public static final int ivVideoThumbnail = 2131361862;
        public static final int ivViewsEye = 2131361868;
        public static final int ivWatchNowIcon = 2131361871;
        public static final int layoutActionButton = 2131361849;
        public static final int layoutCard = 2131361811;
        public static final int layoutCloseTimer = 2131361848;
        public static final int layoutContainer = 2131361841;
        public static final int layoutCountdownTimer = 2131361882;
        public static final int layoutFeaturedAd = 2131361842;
        public static final int layoutForm = 2131361830;
        public static final int layoutFragment = 2131361805;
        public static final int layoutLoader = 2131361860;
        public static final int layoutSubscriptionFragment = 2131361844;
        public static final int layoutThankYou = 2131361876;
        public static final int layoutUnitsCenter = 2131361806;
        public static final int layoutVideo = 2131361880;
        public static final int llActionButton = 2131361829;
        public static final int llAdDataContainer = 2131361818;
        public static final int llFavouriteContainer = 2131361873;
        public static final int llGenres = 2131361826;
        public static final int llVideoDataContainer = 2131361865;
        public static final int llWatchNowContainer = 2131361870;
        public static final int pbLoader = 2131361861;
        public static final int pbScreenshot = 2131361814;
        public static final int pbTimer = 2131361808;
        public static final int progressBackground = 2131361807;
        public static final int rvGrid = 2131361843;
        public static final int slider = 2131361850;
        public static final int tvActionText = 2131361804;
        public static final int tvAppDescription = 2131361856;
        public static final int tvAppPrice = 2131361819;
        public static final int tvAppReviews = 2131361855;
        public static final int tvAppStars = 2131361854;
        public static final int tvAppTitle = 2131361853;
        public static final int tvDescription = 2131361828;
        public static final int tvDuration = 2131361867;
        public static final int tvFavouriteLabel = 2131361875;
        public static final int tvFormDescription = 2131361831;
        public static final int tvLogo = 2131361857;
        public static final int tvRating = 2131361822;
        public static final int tvReview = 2131361825;
        public static final int tvThankYou = 2131361878;
        public static final int tvTimer = 2131361809;
        public static final int tvTitle = 2131361827;
        public static final int tvViewsCount = 2131361869;
        public static final int tvWatchNowLabel = 2131361872;
        public static final int vActionButton = 2131361883;
        public static final int vContentSeparator1 = 2131361820;
        public static final int vContentSeparator2 = 2131361823;
        public static final int vVideo = 2131361881;
        public static final int videoFlickerMask = 2131361885;
        public static final int vpIndicator = 2131361852;
        public static final int vpScreenshots = 2131361851;
        public static final int voice_recognition_overlay = 2131361838;
        public static final int voice_recognition_overlay_container = 2131361837;
    }

    public static final class layout {
        public static final int color_tv_action_button = 2130903040;
        public static final int color_tv_activity_single_ad = 2130903041;
        public static final int color_tv_activity_units_center = 2130903042;
        public static final int color_tv_activity_video = 2130903043;
        public static final int color_tv_countdown_timer = 2130903044;
        public static final int color_tv_item_grid = 2130903045;
        public static final int color_tv_item_screenshot = 2130903046;
        public static final int color_tv_layout_ad_item = 2130903047;
        public static final int color_tv_layout_engagement_form = 2130903048;
        public static final int color_tv_layout_engagement_subscription = 2130903049;
        public static final int color_tv_layout_featured_ad = 2130903050;
        public static final int color_tv_layout_grid_units_center = 2130903051;
        public static final int color_tv_layout_native_engagement = 2130903052;
        public static final int color_tv_layout_native_interstitial = 2130903053;
        public static final int color_tv_layout_progress = 2130903054;
        public static final int color_tv_layout_recommendation_item = 2130903055;
        public static final int color_tv_layout_thank_you = 2130903056;
        public static final int color_tv_layout_video = 2130903057;
    }

    public static final class string {
        public static final int color_tv_email_et_hint = 2131099684;
        public static final int color_tv_empty_phone_number = 2131099685;
        public static final int color_tv_favourite = 2131099686;
        public static final int color_tv_install_now = 2131099687;
        public static final int color_tv_invalid_email_address = 2131099688;
        public static final int color_tv_invalid_phone_number = 2131099689;
        public static final int color_tv_phone_et_hint = 2131099690;
        public static final int color_tv_record_audio_permission_not_granted = 2131099691;
        public static final int color_tv_speech_error = 2131099692;
        public static final int color_tv_speech_not_supported = 2131099693;
        public static final int color_tv_speech_prompt = 2131099694;
        public static final int color_tv_subscribe = 2131099695;
        public static final int color_tv_thank_you = 2131099696;
        public static final int color_tv_watch_now = 2131099697;
    }

    public static final class style {
        public static final int ColorTvEditText = 2131165185;
        public static final int ReplaySdkButton = 2131165186;
    }

    public static final class styleable {
        public static final int CountdownTimerLayout_small = 0;
        public static final int ShadowRoundedImageView_oval = 0;
        public static final int[] CountdownTimerLayout = {R.attr.small};
        public static final int[] ShadowRoundedImageView = {R.attr.oval};
    }
}
