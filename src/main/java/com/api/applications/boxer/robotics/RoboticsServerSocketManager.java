package com.api.applications.boxer.robotics;

/**
 * The automation server, through which a robot drives the program on its own port. It runs only
 * when a robot is attached; nothing here starts it, so the program is never under robot control.
 */
public class RoboticsServerSocketManager
{
    private static boolean s_IsActive = false;

    /**
     * @return true while a robot drives the program; dialogs must not wait for a user then.
     */
    public static boolean isActive()
    {
        return s_IsActive;
    }
}
