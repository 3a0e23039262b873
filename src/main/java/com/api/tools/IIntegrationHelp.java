package com.api.tools;

/**
 * An integration helper, written in Jython (support_tools/lynx_integration/integrationHelp_p.py)
 * and run from the service console's Tools menu.
 */
public interface IIntegrationHelp
{
    /**
     * Runs the integration tasks.
     */
    void run();
}
