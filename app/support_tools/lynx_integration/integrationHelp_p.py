# Integration helper of Lynx and BearCub, run by the service console's Tools > Integration
# tasks... through Jython: the class is called with the main window and its run() is called.
from com.api.tools import IIntegrationHelp


class integrationHelp_p(IIntegrationHelp):
    def __init__(self, window):
        self.window = window

    def run(self):
        self.window.displayStatus("Integration tasks: " + self.window.getScanManager().getScannerHostname() + " ready")
