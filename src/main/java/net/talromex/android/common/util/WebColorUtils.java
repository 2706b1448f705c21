package net.talromex.android.common.util;

import android.graphics.Color;

import net.talromex.android.lib.common.R;

/**
 * Web-related utility functions.
 */

public class WebColorUtils {

    /**
     * Look up a named web color, defaulting to white for unknown names.
     */
    public static int getColorByName(String name) {
        // Unmatched names keep this parsed white. Matched names yield the R.color constant for
        // that name.
        int color = Color.parseColor("white");

        // Matching is exact and case-sensitive, so "AliceBlue" or " aqua" get the default. A null
        // name throws NullPointerException from the String switch.
        switch (name) {
            case "aliceblue":
                color = R.color.aliceblue;
                break;
            case "antiquewhite":
                color = R.color.antiquewhite;
                break;
            case "aqua":
                color = R.color.aqua;
                break;
            case "aquamarine":
                color = R.color.aquamarine;
                break;
            case "azure":
                color = R.color.azure;
                break;
            case "beige":
                color = R.color.beige;
                break;
            case "bisque":
                color = R.color.bisque;
                break;
            case "black":
                color = R.color.black;
                break;
            case "blanchedalmond":
                color = R.color.blanchedalmond;
                break;
            case "blue":
                color = R.color.blue;
                break;
            case "blueviolet":
                color = R.color.blueviolet;
                break;
            case "brown":
                color = R.color.brown;
                break;
            case "burlywood":
                color = R.color.burlywood;
                break;
            case "cadetblue":
                color = R.color.cadetblue;
                break;
            case "chartreuse":
                color = R.color.chartreuse;
                break;
            case "chocolate":
                color = R.color.chocolate;
                break;
            case "coral":
                color = R.color.coral;
                break;
            case "cornflowerblue":
                color = R.color.cornflowerblue;
                break;
            case "cornsilk":
                color = R.color.cornsilk;
                break;
            case "crimson":
                color = R.color.crimson;
                break;
            case "cyan":
                color = R.color.cyan;
                break;
            case "darkblue":
                color = R.color.darkblue;
                break;
            case "darkcyan":
                color = R.color.darkcyan;
                break;
            case "darkgoldenrod":
                color = R.color.darkgoldenrod;
                break;
            case "darkgray":
                color = R.color.darkgray;
                break;
            case "darkgreen":
                color = R.color.darkgreen;
                break;
            case "darkkhaki":
                color = R.color.darkkhaki;
                break;
            case "darkmagenta":
                color = R.color.darkmagenta;
                break;
            case "darkolivegreen":
                color = R.color.darkolivegreen;
                break;
            case "darkorange":
                color = R.color.darkorange;
                break;
            case "darkorchid":
                color = R.color.darkorchid;
                break;
            case "darkred":
                color = R.color.darkred;
                break;
            case "darksalmon":
                color = R.color.darksalmon;
                break;
            case "darkseagreen":
                color = R.color.darkseagreen;
                break;
            case "darkslateblue":
                color = R.color.darkslateblue;
                break;
            case "darkslategray":
                color = R.color.darkslategray;
                break;
            case "darkturquoise":
                color = R.color.darkturquoise;
                break;
            case "darkviolet":
                color = R.color.darkviolet;
                break;
            case "deeppink":
                color = R.color.deeppink;
                break;
            case "deepskyblue":
                color = R.color.deepskyblue;
                break;
            case "dimgray":
                color = R.color.dimgray;
                break;
            case "dodgerblue":
                color = R.color.dodgerblue;
                break;
            case "firebrick":
                color = R.color.firebrick;
                break;
            case "floralwhite":
                color = R.color.floralwhite;
                break;
            case "forestgreen":
                color = R.color.forestgreen;
                break;
            case "fuchsia":
                color = R.color.fuchsia;
                break;
            case "gainsboro":
                color = R.color.gainsboro;
                break;
            case "ghostwhite":
                color = R.color.ghostwhite;
                break;
            case "gold":
                color = R.color.gold;
                break;
            case "goldenrod":
                color = R.color.goldenrod;
                break;
            case "gray":
                color = R.color.gray;
                break;
            case "green":
                color = R.color.green;
                break;
            case "greenyellow":
                color = R.color.greenyellow;
                break;
            case "honeydew":
                color = R.color.honeydew;
                break;
            case "hotpink":
                color = R.color.hotpink;
                break;
            case "indianred":
                color = R.color.indianred;
                break;
            case "indigo":
                color = R.color.indigo;
                break;
            case "ivory":
                color = R.color.ivory;
                break;
            case "khaki":
                color = R.color.khaki;
                break;
            case "lavender":
                color = R.color.lavender;
                break;
            case "lavenderblush":
                color = R.color.lavenderblush;
                break;
            case "lawngreen":
                color = R.color.lawngreen;
                break;
            case "lemonchiffon":
                color = R.color.lemonchiffon;
                break;
            case "lightblue":
                color = R.color.lightblue;
                break;
            case "lightcoral":
                color = R.color.lightcoral;
                break;
            case "lightcyan":
                color = R.color.lightcyan;
                break;
            case "lightgoldenrodyellow":
                color = R.color.lightgoldenrodyellow;
                break;
            case "lightgreen":
                color = R.color.lightgreen;
                break;
            // Only the "grey" spelling matches here. "lightgray" gets the default, as do "grey",
            // "darkgrey", "dimgrey" and the other grey spellings of grays elsewhere.
            case "lightgrey":
                color = R.color.lightgrey;
                break;
            case "lightpink":
                color = R.color.lightpink;
                break;
            case "lightsalmon":
                color = R.color.lightsalmon;
                break;
            case "lightseagreen":
                color = R.color.lightseagreen;
                break;
            case "lightskyblue":
                color = R.color.lightskyblue;
                break;
            case "lightslategray":
                color = R.color.lightslategray;
                break;
            case "lightsteelblue":
                color = R.color.lightsteelblue;
                break;
            case "lightyellow":
                color = R.color.lightyellow;
                break;
            case "lime":
                color = R.color.lime;
                break;
            case "limegreen":
                color = R.color.limegreen;
                break;
            case "linen":
                color = R.color.linen;
                break;
            case "magenta":
                color = R.color.magenta;
                break;
            case "maroon":
                color = R.color.maroon;
                break;
            case "mediumaquamarine":
                color = R.color.mediumaquamarine;
                break;
            case "mediumblue":
                color = R.color.mediumblue;
                break;
            case "mediumorchid":
                color = R.color.mediumorchid;
                break;
            case "mediumpurple":
                color = R.color.mediumpurple;
                break;
            case "mediumseagreen":
                color = R.color.mediumseagreen;
                break;
            case "mediumslateblue":
                color = R.color.mediumslateblue;
                break;
            case "mediumspringgreen":
                color = R.color.mediumspringgreen;
                break;
            case "mediumturquoise":
                color = R.color.mediumturquoise;
                break;
            case "mediumvioletred":
                color = R.color.mediumvioletred;
                break;
            case "midnightblue":
                color = R.color.midnightblue;
                break;
            case "mintcream":
                color = R.color.mintcream;
                break;
            case "mistyrose":
                color = R.color.mistyrose;
                break;
            case "moccasin":
                color = R.color.moccasin;
                break;
            case "navajowhite":
                color = R.color.navajowhite;
                break;
            case "navy":
                color = R.color.navy;
                break;
            case "oldlace":
                color = R.color.oldlace;
                break;
            case "olive":
                color = R.color.olive;
                break;
            case "olivedrab":
                color = R.color.olivedrab;
                break;
            case "orange":
                color = R.color.orange;
                break;
            case "orangered":
                color = R.color.orangered;
                break;
            case "orchid":
                color = R.color.orchid;
                break;
            case "palegoldenrod":
                color = R.color.palegoldenrod;
                break;
            case "palegreen":
                color = R.color.palegreen;
                break;
            case "paleturquoise":
                color = R.color.paleturquoise;
                break;
            case "palevioletred":
                color = R.color.palevioletred;
                break;
            case "papayawhip":
                color = R.color.papayawhip;
                break;
            case "peachpuff":
                color = R.color.peachpuff;
                break;
            case "peru":
                color = R.color.peru;
                break;
            case "pink":
                color = R.color.pink;
                break;
            case "plum":
                color = R.color.plum;
                break;
            case "powderblue":
                color = R.color.powderblue;
                break;
            case "purple":
                color = R.color.purple;
                break;
            case "red":
                color = R.color.red;
                break;
            case "rosybrown":
                color = R.color.rosybrown;
                break;
            case "royalblue":
                color = R.color.royalblue;
                break;
            case "saddlebrown":
                color = R.color.saddlebrown;
                break;
            case "salmon":
                color = R.color.salmon;
                break;
            case "sandybrown":
                color = R.color.sandybrown;
                break;
            case "seagreen":
                color = R.color.seagreen;
                break;
            case "seashell":
                color = R.color.seashell;
                break;
            case "sienna":
                color = R.color.sienna;
                break;
            case "silver":
                color = R.color.silver;
                break;
            case "skyblue":
                color = R.color.skyblue;
                break;
            case "slateblue":
                color = R.color.slateblue;
                break;
            case "slategray":
                color = R.color.slategray;
                break;
            case "snow":
                color = R.color.snow;
                break;
            case "springgreen":
                color = R.color.springgreen;
                break;
            case "steelblue":
                color = R.color.steelblue;
                break;
            case "tan":
                color = R.color.tan;
                break;
            case "teal":
                color = R.color.teal;
                break;
            case "thistle":
                color = R.color.thistle;
                break;
            case "tomato":
                color = R.color.tomato;
                break;
            case "turquoise":
                color = R.color.turquoise;
                break;
            case "violet":
                color = R.color.violet;
                break;
            case "wheat":
                color = R.color.wheat;
                break;
            case "white":
                color = R.color.white;
                break;
            case "whitesmoke":
                color = R.color.whitesmoke;
                break;
            case "yellow":
                color = R.color.yellow;
                break;
            // This last case has no break, so a case added after it needs one added here.
            case "yellowgreen":
                color = R.color.yellowgreen;
        }

        return color;
    }
}
