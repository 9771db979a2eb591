#!/usr/bin/python3
"""Makes src/main/assets/models/person-detection.onnx, a placeholder for the person detector,
which can't be had here. It is not a detector: input "images" [1, 3, 640, 640]; output [1, 84, 1]
whose rows 0-3 are a box over the whole input (320, 320, 640, 640), row 4 the mean of the input
(so a bright frame scores over 0.7 and a dark one does not) and the other rows 0.
Needs Debian's python3-onnx. Run from the project root: /usr/bin/python3 stubs/make_person_detection_model.py
"""
import numpy as np
import onnx
from onnx import TensorProto, helper, numpy_helper

box = numpy_helper.from_array(np.array([320, 320, 640, 640], np.float32).reshape(1, 4, 1), 'box')
rest = numpy_helper.from_array(np.zeros((1, 79, 1), np.float32), 'rest')
shape = numpy_helper.from_array(np.array([1, 1, 1], np.int64), 'score_shape')
graph = helper.make_graph(
    [helper.make_node('ReduceMean', ['images'], ['mean'], keepdims=0),
     helper.make_node('Reshape', ['mean', 'score_shape'], ['score']),
     helper.make_node('Concat', ['box', 'score', 'rest'], ['output0'], axis=1)],
    'person-detection-placeholder',
    [helper.make_tensor_value_info('images', TensorProto.FLOAT, [1, 3, 640, 640])],
    [helper.make_tensor_value_info('output0', TensorProto.FLOAT, [1, 84, 1])],
    [box, rest, shape])
model = helper.make_model(graph, opset_imports=[helper.make_opsetid('', 13)])
model.ir_version = 8
onnx.checker.check_model(model)
onnx.save(model, 'src/main/assets/models/person-detection.onnx')
