package com.example

import android.view.View

class GameView : View {

    /**
     * Colors are ARGB literals with full alpha. They exceed Int's signed range, so toInt() keeps
     * the bit pattern and yields a negative Int.
     */
    enum class WeaponType(val displayName: String, val color: Int) {
        SWORD("剣", 0xFFFF5252.toInt()),
        LANCE("槍", 0xFF448AFF.toInt()),
        AXE("斧", 0xFF4CAF50.toInt()),
        BOW("弓", 0xFFFF9800.toInt()),
        MAGIC("魔法", 0xFF9C27B0.toInt()),
        STAFF("ライブの杖", 0xFFE040FB.toInt()),
        NONE("なし", 0xFF9E9E9E.toInt())
    }

    /**
     * Returns the boss name, class and weapon. Any stage outside 1 to 19, including zero or
     * negative values, gets the fallback entry, whose weapon is SWORD rather than LANCE.
     */
    private fun getBossDetailsForStage(stage: Int): Triple<String, String, WeaponType> {
        return when (stage) {
            1 -> Triple("将軍ヴァルク", "将軍", WeaponType.LANCE)
            2 -> Triple("中隊長ゼーレ", "ソルジャー", WeaponType.SWORD)
            3 -> Triple("騎士ゼクス", "ソシアルナイト", WeaponType.LANCE)
            4 -> Triple("守護教術師ガラム", "ジェネラル", WeaponType.SWORD)
            5 -> Triple("衛兵特尉バルト", "ジェネラル", WeaponType.LANCE)
            6 -> Triple("烈火の将ベスビオ", "魔道士", WeaponType.MAGIC)
            7 -> Triple("古城の主ロドヴィック", "ジェネラル", WeaponType.LANCE)
            8 -> Triple("橋頭堡指揮官ガイル", "アーチャー", WeaponType.BOW)
            9 -> Triple("砂漠の毒蠍ザード", "ジェネラル", WeaponType.LANCE)
            10 -> Triple("将軍ヴァルク", "将軍", WeaponType.LANCE)
            11 -> Triple("墓碑の神官ルガディス", "魔道士", WeaponType.MAGIC)
            12 -> Triple("雷鳴の主ヴァルター", "将軍", WeaponType.LANCE)
            13 -> Triple("氷壁の王アルリック", "ジェネラル", WeaponType.SWORD)
            14 -> Triple("将軍ヴァルク", "将軍", WeaponType.LANCE)
            15 -> Triple("強襲特科長バルドル", "パラディン", WeaponType.SWORD)
            16 -> Triple("外郭の守護兵ドレイク", "ジェネラル", WeaponType.LANCE)
            17 -> Triple("王宮近衛長オルランド", "ジェネラル", WeaponType.SWORD)
            18 -> Triple("空中宮殿の魔導カローン", "魔道士", WeaponType.MAGIC)
            19 -> Triple("暗黒魔石の使徒ネガル", "魔道士", WeaponType.MAGIC)
            else -> Triple("将軍ヴァルク", "将軍", WeaponType.SWORD)
        }
    }
}
