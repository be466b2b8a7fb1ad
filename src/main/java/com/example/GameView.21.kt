package com.example

import android.content.Context
import android.view.View

class GameView(context: Context) : View(context) {
    data class UnitCharacter(
    val id: Int,
    var name: String,
    var isAlly: Boolean,     // true のときは味方陣営、false のときは敵陣営
    val className: String,
    var level: Int,
    var exp: Int,
    var hp: Int,
    var maxHp: Int,
    var str: Int, // 筋力（物理攻撃の威力）
    var magic: Int, // 魔力（魔法攻撃の威力）
    var skill: Int, // 技（命中と回避）
    var speed: Int, // 速さ（連続攻撃と回避）
    var def: Int, // 守備（物理ダメージ軽減）
    var moveRange: Int, // 移動範囲
    var weaponType: WeaponType, // 装備武器種
    var weaponName: String,  // 装備中のアイテム・武器の具体的な名称
    var mapX: Int,  // 現在のX座標
    var mapY: Int,   // 現在のY座標
    var minRange: Int = 1,
    var maxRange: Int = 1,
    var isFinished: Boolean = false, // 今のターンで動作を完了したか
    var canBePersuaded: Boolean = false, // 説得対象としてマークされているか
    var persuadeBy: String = ""      // 説得を狙っている味方
    ) {
        // 武器の使用回数と最大回数のプロパティ
        var weaponDurability: Int = 40 // 初期値（新品）
        /**
         * Body properties are outside equals, hashCode, toString and copy, so copy() resets both
         * durabilities to 40.
         */
        var maxDurability: Int = 40    // 武器の最大回数

        // 経験値を加算し、100を超えたらレベルアップするメソッド
        fun gainExp(amount: Int): Boolean {
            exp += amount
            var leveledUp = false
            // One call raises at most one level: exp 90 plus 250 gives 240 and level +1, so exp
            // can stay at 100 or more.
            if (exp >= 100) {
                exp -= 100 // 余った経験値を次のレベルに引き継ぐ
                level++    // レベルを1上げる
                leveledUp = true
            }
            return leveledUp
        }
    }

    enum class WeaponType(val displayName: String, val color: Int) {
        /**
         * These literals exceed Int range; toInt() keeps the ARGB bits as a negative Int.
         */
        SWORD("剣", 0xFFFF5252.toInt()),
        LANCE("槍", 0xFF448AFF.toInt()),
        AXE("斧", 0xFF4CAF50.toInt()),
        BOW("弓", 0xFFFF9800.toInt()),
        MAGIC("魔法", 0xFF9C27B0.toInt()),
        STAFF("ライブの杖", 0xFFE040FB.toInt()),
        NONE("なし", 0xFF9E9E9E.toInt())
    }
}
