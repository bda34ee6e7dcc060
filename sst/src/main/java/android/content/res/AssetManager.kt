/*
 * Declares an empty AssetManager class with no members or behavior.
 */
package android.content.res

class AssetManager
