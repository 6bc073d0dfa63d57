package t;

import camera.Acknowledgement;

/**
 * Stand-in for the camera pipeline's frame handler, which RemoteRequestTask kinds 1 and up call.
 */
public interface ConnectionHandler {
    void handleResponse(Frame frame, long token, Response response);

    void handleAcknowledgement(Frame frame, long token, Acknowledgement acknowledgement);
}
