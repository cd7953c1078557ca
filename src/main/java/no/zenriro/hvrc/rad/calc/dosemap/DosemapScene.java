package no.zenriro.hvrc.rad.calc.dosemap;

/**
 * Dose maps that together make up the radiation of a scene; where they overlap their values add.
 */
public class DosemapScene {

    private final DosemapAnimation[] animations;

    public DosemapScene(DosemapAnimation[] animations) {
        this.animations = animations.clone();
    }

    public DosemapAnimation[] getAnimations() {
        return animations.clone();
    }
}
