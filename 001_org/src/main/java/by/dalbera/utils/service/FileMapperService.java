package by.dalbera.utils.service;

import com.google.gson.Gson;

import java.nio.charset.Charset;

import lombok.AllArgsConstructor;

/**
 * Maps JSON files below baseDir with the given Gson and charset. Only handed around so far.
 */
@AllArgsConstructor
public class FileMapperService {

    private final Gson gson;

    private final Charset charset;

    private final String baseDir;
}
