package ru.calrabex.diary;

/**
 * Идентификаторы ресурсов приложения.
 */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2130968582;
        public static int ic_notification = 2130968583;
        public static int ladeni_foreground = 2130968584;
        public static int recipe_breakfast_banana_oats = 2130968598;
        public static int recipe_breakfast_barley_pear = 2130968599;
        public static int recipe_breakfast_buckwheat_egg = 2130968600;
        public static int recipe_breakfast_buckwheat_milk = 2130968601;
        public static int recipe_breakfast_cottage = 2130968602;
        public static int recipe_breakfast_cottage_rice_bake = 2130968603;
        public static int recipe_breakfast_oats_apple = 2130968604;
        public static int recipe_breakfast_oats_smooth = 2130968605;
        public static int recipe_breakfast_omelet = 2130968606;
        public static int recipe_breakfast_pumpkin_oats = 2130968607;
        public static int recipe_breakfast_pumpkin_rice = 2130968608;
        public static int recipe_breakfast_rice_milk = 2130968609;
        public static int recipe_breakfast_rice_water = 2130968610;
        public static int recipe_breakfast_semolina_milk = 2130968611;
        public static int recipe_breakfast_steam_omelet = 2130968612;
        public static int recipe_breakfast_yogurt_berries = 2130968613;
        public static int recipe_dinner_barley_mushless_stew = 2130968614;
        public static int recipe_dinner_beans_egg = 2130968615;
        public static int recipe_dinner_cabbage_beans = 2130968616;
        public static int recipe_dinner_cauliflower_omelet = 2130968617;
        public static int recipe_dinner_chicken_carrot_puree = 2130968618;
        public static int recipe_dinner_cod = 2130968619;
        public static int recipe_dinner_cod_plain_rice = 2130968620;
        public static int recipe_dinner_cod_souffle = 2130968621;
        public static int recipe_dinner_cottage_vegetables = 2130968622;
        public static int recipe_dinner_lentil_carrot = 2130968623;
        public static int recipe_dinner_potato_carrot = 2130968624;
        public static int recipe_dinner_salmon = 2130968625;
        public static int recipe_dinner_salmon_broccoli = 2130968626;
        public static int recipe_dinner_stuffed_courgette = 2130968627;
        public static int recipe_dinner_turkey_cabbage = 2130968628;
        public static int recipe_dinner_turkey_courgette = 2130968629;
        public static int recipe_lunch_barley_vegetables = 2130968630;
        public static int recipe_lunch_beans_potato_stew = 2130968631;
        public static int recipe_lunch_beetroot_soup = 2130968632;
        public static int recipe_lunch_buckwheat_chicken = 2130968633;
        public static int recipe_lunch_cauliflower_soup = 2130968634;
        public static int recipe_lunch_chicken_plain_rice = 2130968635;
        public static int recipe_lunch_chicken_rice_souffle = 2130968636;
        public static int recipe_lunch_chicken_rice_soup = 2130968637;
        public static int recipe_lunch_chickpea = 2130968638;
        public static int recipe_lunch_cod_rice_cutlets = 2130968639;
        public static int recipe_lunch_courgette_potato_soup = 2130968640;
        public static int recipe_lunch_lentil_soup = 2130968641;
        public static int recipe_lunch_pasta_chicken = 2130968642;
        public static int recipe_lunch_rice_tuna = 2130968643;
        public static int recipe_lunch_rice_vegetables = 2130968644;
        public static int recipe_lunch_turkey_carrot = 2130968645;
        public static int recipe_snack_apple_carrot_puree = 2130968646;
        public static int recipe_snack_baked_apple = 2130968647;
        public static int recipe_snack_beetroot_yogurt = 2130968648;
        public static int recipe_snack_carrot_cottage = 2130968649;
        public static int recipe_snack_chickpea_toast = 2130968650;
        public static int recipe_snack_cottage_banana = 2130968651;
        public static int recipe_snack_cucumber_cottage = 2130968652;
        public static int recipe_snack_pumpkin_apple = 2130968653;
        public static int recipe_snack_rice_pudding = 2130968654;
        public static int recipe_snack_semolina_pudding = 2130968655;
        public static int recipe_snack_yogurt_pear = 2130968656;
        public static int recipe_snack_yogurt_strawberry = 2130968657;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2130837508;
    }

    public static final class style {
        private style() {}
        public static int Theme_Diary = 2131361801;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 2131492864;
        public static int file_paths = 2131492865;
        public static int network_security_config = 2131492866;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
        public static int goals_title = 2131296258;
        public static int action_back = 2131296259;
        public static int goals_change_plan = 2131296260;
        public static int goals_disable_title = 2131296261;
        public static int goals_disable_confirm = 2131296262;
        public static int action_cancel = 2131296263;
    }
}
