/*
 * Per-platform contract: run a command with a timeout, returning a String, and report GPU details
 * and driver version.
 */
package by.dalbera.util.os;

import by.dalbera.util.model.GPUDriverVersion;
import by.dalbera.util.model.GPUsDescriptionDTO;

import java.io.IOException;

public interface OSExecutor {

    String execute(String command, int timeout) throws IOException, InterruptedException;

    GPUsDescriptionDTO getGPUInfo() throws IOException, InterruptedException;

    GPUDriverVersion getGPUDriverVersion() throws IOException, InterruptedException;
}
