package com.evtenia.backrooms.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import org.junit.jupiter.api.Test;

class GlbModelTest {
    @Test
    void placeholderClarkPosesIntoAValidFootprint() throws Exception {
        GlbModel model;
        // As the renderer loads it: the bytes of backrooms:models/clark.glb, parsed whole.
        try (InputStream in = GlbModelTest.class.getResourceAsStream("/assets/backrooms/models/clark.glb")) {
            model = GlbModel.parse(in.readAllBytes());
        }
        float[] palette = new float[16 * model.jointCount()];
        AnimatedSupport support = new AnimatedSupport(model.normalization(2.65F), 2.65D);
        for (GlbModel.Batch batch : model.batches()) support.add(batch.vertices(), palette);
        model.pose(-1, 0.0F, palette);
        support.update();
        // The bind pose stands on y = 0 with its base edge along x.
        assertTrue(support.valid);
        assertEquals(0.0D, support.y, 1e-5);
        assertTrue(support.rx > support.rz);
        // At 1 s the clip has turned the joint a quarter turn, so the edge lies along z.
        model.pose(0, 1.0F, palette);
        support.update();
        assertTrue(support.valid);
        assertEquals(0.22D, support.rx, 1e-5);
        assertTrue(support.rz > 0.22D);
    }
}
