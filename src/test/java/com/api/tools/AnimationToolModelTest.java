package com.api.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/**
 * The order the play modes show a range of frames in, which the movies play and save.
 */
class AnimationToolModelTest
{
    @Test
    void eachPlayModeOrdersTheRange()
    {
        AnimationToolModel model = new AnimationToolModel();
        model.setLoopThruT(false);
        model.setLoopThruZ(true);
        model.setStartZ(1);
        model.setEndZ(4);
        model.setPlayMode(AnimationToolModel.PlayMode.PLAY_METHOD_FORWARD);
        assertArrayEquals(new int[] {1, 2, 3, 4}, model.getPlaySequence());
        model.setPlayMode(AnimationToolModel.PlayMode.PLAY_METHOD_LOOP);
        assertArrayEquals(new int[] {1, 2, 3, 4}, model.getPlaySequence());
        model.setPlayMode(AnimationToolModel.PlayMode.PLAY_METHOD_BACKWARD);
        assertArrayEquals(new int[] {4, 3, 2, 1}, model.getPlaySequence());
        model.setPlayMode(AnimationToolModel.PlayMode.PLAY_METHOD_PING_PONG);
        assertArrayEquals(new int[] {1, 2, 3, 4, 3, 2}, model.getPlaySequence(), "back again without repeating the ends");
        model.setLoopThruT(true);
        model.setStartT(0);
        model.setEndT(0);
        assertArrayEquals(new int[] {0}, model.getPlaySequence(), "the time points when looping through them");
    }
}
