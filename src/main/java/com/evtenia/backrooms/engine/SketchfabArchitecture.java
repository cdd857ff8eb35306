/*
 * Maps an architectural model name to two fixed rows of six numbers each, and rejects any other
 * name.
 */
package com.evtenia.backrooms.engine;

/**
 * Sketchfab architectural bounds.
 */
public final class SketchfabArchitecture {

    private SketchfabArchitecture() {}

    /**
     * Builds a new array on each call, so a caller may change the result without affecting later
     * calls; a null model throws NullPointerException from the string switch.
     */
    public static double[][] bounds(final String model) {
        return switch (model) {
            // The three wall variants return identical rows; in every row, each of the first three
            // values is smaller than the value three places later.
            case "sketchfab_wall_fine" -> new double[][]{
                    {-1.9915214, 0.2773514, -0.1665165, 1.4812058, 0.3559509, 0.1665165},
                    {-1.956984, 0.0, -0.1402223, 1.9915214, 3.0, 0.1402223}
            };
            case "sketchfab_wall_striped" -> new double[][]{
                    {-1.9915214, 0.2773514, -0.1665165, 1.4812058, 0.3559509, 0.1665165},
                    {-1.956984, 0.0, -0.1402223, 1.9915214, 3.0, 0.1402223}
            };
            case "sketchfab_wall_motif" -> new double[][]{
                    {-1.9915214, 0.2773514, -0.1665165, 1.4812058, 0.3559509, 0.1665165},
                    {-1.956984, 0.0, -0.1402223, 1.9915214, 3.0, 0.1402223}
            };
            // Column rows use equal magnitudes on the first and third positions, so they are
            // symmetric about the second axis.
            case "sketchfab_column" -> new double[][]{
                    {-0.3760288, 0.2773514, -0.3760288, 0.3760288, 0.3559509, 0.3760288},
                    {-0.3166511, 0.0, -0.3166511, 0.3166511, 3.0, 0.3166511}
            };
            // Names match exactly, case included.
            default -> throw new IllegalArgumentException("Unknown architectural model: " + model);
        };
    }
}
