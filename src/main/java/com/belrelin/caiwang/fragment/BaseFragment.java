/*
 * Holds one lottery selection in static fields, shared by every subclass instance and defaulting
 * to category "体彩" with short code "pl5". Static converters translate among three forms of a
 * lottery: its display name, its short code (pl5, qxc, dlt, fc3d, ssq, kl8) and its index within a
 * category. Each converter is a plain lookup that returns null for any input it does not match, so
 * callers must check the result.
 */
package com.belrelin.caiwang.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    /**
     * Static, so a value set through the setter is seen by every fragment and outlives any one
     * fragment instance for the life of the process.
     */
    private static String lottery_category = "体彩";
    /**
     * Holds a short code, not a display name, although the category field beside it holds a
     * display name.
     */
    private static String lottery_type = "pl5";

    public static String getLottery_category() {
        return lottery_category;
    }

    public static void setLottery_category(String lottery_category) {
        BaseFragment.lottery_category = lottery_category;
    }

    public static String getLottery_type() {
        return lottery_type;
    }

    public static void setLottery_type(String lottery_type) {
        BaseFragment.lottery_type = lottery_type;
    }


    public BaseFragment() {
        // Required empty public constructor
    }

    /**
     * Defers to the Fragment default, which yields no view here because the no-argument
     * constructor passes no layout id; subclasses override this to inflate their own layouts.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    }




    /**
     * The category decides which of the two switches is searched, so a name filed under the other
     * category, e.g. "双色球" with "体彩", gives null. The category must be non-null since equals is
     * called on it, and a null lottery_type throws NullPointerException from the string switch
     * once a category matches.
     */
    public static String inClearToLetter(String lottery_category, String lottery_type){
        String lotteryname = null;
        if (lottery_category.equals("体彩")) {
            switch (lottery_type) {
                case "排列5":
                    lotteryname = "pl5";
                    break;
                case "七星彩":
                    lotteryname = "qxc";
                    break;
                case "大乐透":
                    lotteryname = "dlt";
                    break;
            }
        }else if (lottery_category.equals("福彩")) {
            switch (lottery_type) {
                case "福彩3D":
                // Both spellings map to "fc3d", so the lower-case "福彩3d" produced by
                // letterToInClear converts back.
                case "福彩3d":
                    lotteryname = "fc3d";
                    break;
                case "双色球":
                    lotteryname = "ssq";
                    break;
                case "快乐8":
                    lotteryname = "kl8";
                    break;
            }
        }
        return lotteryname;
    }

    /**
     * Same mapping with no category check, e.g. "快乐8" gives "kl8" whatever category is current; a
     * null lotteryName throws NullPointerException from the string switch.
     */
    public static String inClearToLetterEx(String lotteryName){
        switch (lotteryName){
            case "排列5":
                return "pl5";
            case "七星彩":
                return "qxc";
            case "大乐透":
                return "dlt";
            case "福彩3D":
            case "福彩3d":
                return "fc3d";
            case "双色球":
                return "ssq";
            case "快乐8":
                return "kl8";
            default:
                return null;
        }
    }


    /**
     * Reverse of inClearToLetter; for "fc3d" it returns the lower-case "福彩3d", not the "福彩3D" used
     * in HallFragment's display-name map.
     */
    public static String letterToInClear(String lottery_category, String lotteryname) {
        String lotteryisclear = null;
        if (lottery_category.equals("体彩")) {
            switch (lotteryname) {
                case "pl5":
                    lotteryisclear = "排列5";
                    break;
                case "qxc":
                    lotteryisclear = "七星彩";
                    break;
                case "dlt":
                    lotteryisclear = "大乐透";
                    break;
            }
        }else if (lottery_category.equals("福彩")) {
            switch (lotteryname) {
                case "fc3d":
                    lotteryisclear = "福彩3d";
                    break;
                case "ssq":
                    lotteryisclear = "双色球";
                    break;
                case "kl8":
                    lotteryisclear = "快乐8";
                    break;
            }
        }
        return lotteryisclear;
    }


    /**
     * Index order within each category (0 to 2) must match the order of any tab or list that
     * supplies lotteryIndex; an out-of-range index yields null.
     */
    public static String lotteryTypeIndex(String lotteryCategory, int lotteryIndex){
        String lotteryname = null;
        if (lotteryCategory.equals("体彩")){
            // e.g. ("体彩", 2) gives "dlt" and ("福彩", 2) gives "kl8"; a category other than the two
            // checked gives null for any index.
            switch (lotteryIndex){
                case 0:
                    lotteryname = "pl5";
                    break;
                case 1:
                    lotteryname = "qxc";
                    break;
                case 2:
                    lotteryname = "dlt";
                    break;
            }

        }else if (lotteryCategory.equals("福彩")){
            switch (lotteryIndex){
                case 0:
                    lotteryname = "fc3d";
                    break;
                case 1:
                    lotteryname = "ssq";
                    break;
                case 2:
                    lotteryname = "kl8";
                    break;
            }

        }
        return lotteryname;
    }

}
