package no.zenriro.hvrc.vreng.bullet;

public enum ColliderType {

    /** has a mass and is affected by forces * */
    DYNAMIC,
    /** has no mass (not the same as zero mass) and is immovable */
    STATIC,
    /**
     * moved by the program rather than by forces
     */
    KINEMATIC;

    /** For localization */
    @Override
    public String toString() {
        // The constant name is the lookup key, so renaming a constant needs a matching translation
        // key.
        return BulletI18N.get(name());
    }
}
